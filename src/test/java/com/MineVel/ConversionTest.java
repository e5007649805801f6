/*
 * Robolectric tests that drive the conversion screens end to end against two local HTTP servers.
 * setUp starts the converter server and makes it the JVM's HTTP proxy, so the app's plain-http
 * requests reach it whatever host they name. Local addresses bypass the proxy through Java's
 * default non-proxy list. The second server returns small HTML pages whose text names their path.
 * Each test presses buttons, waits for an AlertDialog by its title, and reads the PDFs written to
 * the minevel folder.
 */
package com.MineVel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.MineVel.browse.BrowseFragment;
import com.jkcarino.rtexteditorview.RTextEditorView;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import converter.ConverterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    /**
     * Counted down once, by tearDown or the cancel test. Until then, a request for /stall blocks
     * for up to 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer converter, pages;
    private String base;
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the proxy port below is read back from the
        // running server.
        converter = ConverterServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + converter.getAddress().getPort());
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try {
                if (path.equals("/stall")) release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = ("<html><body><p>Page " + path.substring(1) + " text</p></body></html>").getBytes();
            // /missing answers 404 with the usual body, which
            // failingConverterOffersBrowseAndConvert uses to make a conversion fail.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        // base ends in a slash, so base + "one" is the page /one, whose text is "Page one text".
        base = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        activity = AppHost.launchMain();
        dir = new File(Environment.getExternalStorageDirectory(), "minevel");
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on /stall before the servers stop.
        release.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        converter.stop(0);
        pages.stop(0);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Reads the appcompat alert's title view, where showMessage and the saved-file dialogs put
     * their text.
     */
    static String title(Dialog d) {
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Idles after the click so any dialog or activity start that the button posts has already
     * happened.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        AppHost.idle();
    }

    /**
     * Only the newest dialog counts: it must be a showing AlertDialog whose title matches the
     * regex. A test must therefore wait for each dialog before the next one appears, and ".*"
     * accepts any title.
     */
    static AlertDialog waitForDialog(String titleRegex) {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && title(ShadowDialog.getLatestDialog()).matches(titleRegex));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String pdfText(File pdf, int page) throws IOException {
        return new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(page);
    }

    @Test
    public void convertsTwoUrlsToA4LandscapePdfAndOffersOpenAndShare() throws IOException {
        // Size and orientation reach the converter through the query; 842 by 595 points is A4
        // turned landscape, checked with a tolerance of 1.
        activity.getSharedPreferences("p", Context.MODE_PRIVATE).edit()
                .putString("Size", "A4").putString("Orientation", "landscape").commit();
        type(R.id.editUrlConvert, base + "one");
        click(R.id.btnAddMore);
        type(R.id.editUrlHidden, base + "two");
        type(R.id.nameConvert, "both");
        click(R.id.btnConvert);
        AlertDialog dialog = waitForDialog("both\\.pdf");
        File pdf = new File(dir, "both.pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        Rectangle page = reader.getPageSize(1);
        assertEquals(842, page.getWidth(), 1);
        assertEquals(595, page.getHeight(), 1);
        assertTrue(pdfText(pdf, 1).contains("Page one text"));
        assertTrue(pdfText(pdf, 2).contains("Page two text"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());

        // the same name again is saved under a timestamped name
        click(R.id.btnConvert);
        // The second run saves under the name with a timestamp added, because both.pdf already
        // exists in the folder.
        dialog = waitForDialog("both_\\d+\\.pdf");
        assertTrue(new File(dir, title(dialog)).isFile());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must point at the same timestamped file that the dialog title names.
        assertEquals(Uri.parse("file://" + new File(dir, title(dialog))), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Every screen's empty-input check runs before any network or storage work. The last case
     * removes the active network, so nothing reaches the converter and the folder stays empty.
     */
    @Test
    public void emptyInputAndMissingNetworkShowTheirMessages() {
        click(R.id.btnConvert);
        assertEquals("Enter URL!", title(waitForDialog(".*")));
        AppHost.open(activity, R.id.html);
        click(R.id.imageBrowseConvert);
        assertEquals("Enter data!", title(waitForDialog(".*")));
        AppHost.open(activity, R.id.browser);
        click(R.id.btnBrowseConvert);
        assertEquals("Enter URL!", title(waitForDialog(".*")));
        AppHost.open(activity, R.id.convert);
        type(R.id.editUrlConvert, base + "one");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.btnConvert);
        assertEquals("No internet connection", title(waitForDialog(".*")));
        assertFalse(dir.exists() && dir.list().length > 0);
    }

    @Test
    public void fullStorageRefusesUrlAndHtmlConversions() {
        // Root storage keeps plenty of space while external storage reports zero free and zero
        // available blocks. Only the save location looks full, and both the URL and HTML
        // conversions must refuse before writing anything.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000000, 1000000, 1000000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 0, 0);
        AppHost.open(activity, R.id.convert);
        type(R.id.editUrlConvert, base + "one");
        click(R.id.btnConvert);
        waitForDialog("Less space in Device !!");
        AppHost.open(activity, R.id.html);
        RTextEditorView editor = activity.findViewById(R.id.editor_view);
        ((RTextEditorView.JsBridge) shadowOf(editor).getJavascriptInterface(RTextEditorView.JS_INTERFACE))
                .onTextChanged("<p>Hello PDF</p>");
        click(R.id.imageBrowseConvert);
        waitForDialog("Less space in Device !!");
        assertFalse(dir.exists() && dir.list().length > 0);
    }

    @Test
    public void failingConverterOffersBrowseAndConvert() {
        type(R.id.editUrlConvert, base + "missing");
        click(R.id.btnConvert);
        // A 404 page makes the conversion fail, and the offered retry must switch the main
        // container to BrowseFragment.
        AlertDialog retry = waitForDialog("Can't generate PDF using this method ! Try Browse & Convert method\\.");
        press(retry, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof BrowseFragment);
    }

    @Test
    public void closeButtonCancelsRunningConversion() {
        type(R.id.editUrlConvert, base + "stall");
        type(R.id.nameConvert, "stalled");
        click(R.id.btnConvert);
        // The latest dialog right after the click is the progress dialog, because the stalled
        // request keeps the task running.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.findViewById(R.id.textClose).performClick();
        AppHost.idle();
        assertFalse(progress.isShowing());
        // Lets the stalled request finish so the cancelled task's thread becomes free.
        release.countDown();
        // tasks run one after another, so the next conversion's dialog comes after the cancelled one ended
        type(R.id.editUrlConvert, base + "one");
        type(R.id.nameConvert, "after");
        click(R.id.btnConvert);
        waitForDialog("after\\.pdf");
        // Only after.pdf is present, which shows that the cancelled stalled conversion left no
        // file behind.
        assertArrayEquals(new String[]{"after.pdf"}, dir.list());
    }

    @Test
    public void convertsHtmlFromEditorAndBrowsedPage() throws IOException {
        AppHost.open(activity, R.id.html);
        // The editor's JavaScript bridge is called directly, as the editor page would call it on
        // each edit, so the fragment receives the HTML without a real page.
        RTextEditorView editor = activity.findViewById(R.id.editor_view);
        ((RTextEditorView.JsBridge) shadowOf(editor).getJavascriptInterface(RTextEditorView.JS_INTERFACE))
                .onTextChanged("<p>Hello PDF</p>");
        type(R.id.nameConvert, "hello");
        click(R.id.imageBrowseConvert);
        waitForDialog("hello\\.pdf");
        assertTrue(pdfText(new File(dir, "hello.pdf"), 1).contains("Hello PDF"));

        AppHost.open(activity, R.id.browser);
        EditText url = activity.findViewById(R.id.editUrlBrowse);
        url.setText(base + "one");
        // Fires BrowseFragment's editor-action listener, which loads the typed URL.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = activity.findViewById(R.id.webBrowse);
        assertEquals(base + "one", shadowOf(web).getLastLoadedUrl());
        type(R.id.nameBrowse, "browsed");
        click(R.id.btnBrowseConvert);
        // the page's outerHTML as evaluateJavascript reports it: a JSON string
        shadowOf(web).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"\\u003Chtml>\\u003Cbody>\\u003Cp class=\\\"x\\\">Page one text\\u003C/p>\\u003C/body>\\u003C/html>\"");
        AlertDialog dialog = waitForDialog("browsed\\.pdf");
        // After JSON decoding, the first page contains exactly the paragraph text; the escaped
        // quotes and angle brackets came through as markup.
        assertEquals("Page one text", pdfText(new File(dir, "browsed.pdf"), 1).trim());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "browsed.pdf")), "application/pdf"),
                Arrays.asList(view.getAction(), view.getData(), view.getType()));
    }
}
