/*
 * Checks that the settings screen saves each switch, the page size and the orientation into the
 * "p" preferences, and restores them on reopen. It also checks that every conversion path sends
 * them as query flags. Each switch starts off and is clicked once to turn it on, after which its
 * key must be true. The last test sends HTTP through a local proxy that records request URIs and
 * answers 500. Each conversion then fails with an error dialog, after its request has been
 * captured.
 */
package com.MineVel;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.jkcarino.rtexteditorview.RTextEditorView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * SWITCHES and KEYS are parallel: SWITCHES[i] saves under KEYS[i]. Keys must match exactly,
     * including the spaces in "Disable Java Script".
     */
    private static final int[] SWITCHES = {R.id.switchRemoveBg, R.id.switchPageNumber, R.id.switchGrayScale,
            R.id.switchBookPrinting, R.id.switchDisableJavascript, R.id.switchDisableLinks};
    private static final String[] KEYS = {"RemoveBackground", "PageNumbers", "Grayscale",
            "BookPrintingStandard", "Disable Java Script", "DisableLinks"};

    private static Spinner spinner(MainActivity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void eachSettingIsSavedAndRestored() {
        MainActivity a = AppHost.launchMain();
        AppHost.open(a, R.id.settings);
        for (int id : SWITCHES) a.findViewById(id).performClick();
        // The assertions below show that size index 4 is A4 and orientation index 1 is landscape.
        spinner(a, R.id.spinnerSize).setSelection(4);
        spinner(a, R.id.spinnerOrientation).setSelection(1);
        AppHost.idle();
        SharedPreferences p = a.getSharedPreferences("p", Context.MODE_PRIVATE);
        for (String key : KEYS) assertTrue(key, p.getBoolean(key, false));
        assertEquals("A4", p.getString("Size", null));
        assertEquals("landscape", p.getString("Orientation", null));

        // Leaving and reopening Settings rebuilds the fragment, so the checked states must come
        // from preferences.
        AppHost.open(a, R.id.convert);
        AppHost.open(a, R.id.settings);
        for (int id : SWITCHES) assertTrue(((CompoundButton) a.findViewById(id)).isChecked());
        assertEquals("A4", spinner(a, R.id.spinnerSize).getSelectedItem());
        assertEquals("landscape", spinner(a, R.id.spinnerOrientation).getSelectedItem());
    }

    @Test
    public void storedSizeSelectsItsItemAndAnUnknownOneLetter() {
        MainActivity a = AppHost.launchMain();
        SharedPreferences p = a.getSharedPreferences("p", Context.MODE_PRIVATE);
        for (String size : a.getResources().getStringArray(R.array.size_array)) {
            p.edit().putString("Size", size).commit();
            AppHost.open(a, R.id.settings);
            assertEquals(size, spinner(a, R.id.spinnerSize).getSelectedItem());
        }
        // A stored size that is not in the array falls back to Letter.
        p.edit().putString("Size", "A11").commit();
        AppHost.open(a, R.id.settings);
        assertEquals("Letter", spinner(a, R.id.spinnerSize).getSelectedItem());
    }

    @Test
    public void eachConversionQueryCarriesTheSettings() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is then read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestURI().toString());
            // With a response length of -1, HttpServer sends no body, so the client gets a bare
            // 500 and reports a failure.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        proxy.start();
        // These JVM proxy properties send plain HTTP connections to the recorder, so the
        // conversion host itself is never contacted.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
        try {
            MainActivity a = AppHost.launchMain();
            SharedPreferences.Editor e = a.getSharedPreferences("p", Context.MODE_PRIVATE).edit();
            for (String key : KEYS) e.putBoolean(key, true);
            e.putString("Size", "B5").putString("Orientation", "landscape").commit();

            ((EditText) a.findViewById(R.id.editUrlConvert)).setText("http://127.0.0.1:9/page");
            a.findViewById(R.id.btnConvert).performClick();
            // The URL path fails first; its request is recorded before the error dialog appears.
            ConversionTest.waitForDialog("Can't generate PDF.*");

            AppHost.open(a, R.id.html);
            RTextEditorView editor = a.findViewById(R.id.editor_view);
            ((RTextEditorView.JsBridge) shadowOf(editor).getJavascriptInterface(RTextEditorView.JS_INTERFACE))
                    .onTextChanged("<p>text</p>");
            // The editor's content goes through the secure endpoint instead of the url one.
            a.findViewById(R.id.imageBrowseConvert).performClick();
            ConversionTest.waitForDialog("Can't connect to URL try again!");

            AppHost.open(a, R.id.browser);
            EditText url = a.findViewById(R.id.editUrlBrowse);
            url.setText("http://127.0.0.1:9/page");
            // The page is loaded first. Convert then asks the WebView for its HTML, and the test
            // answers with a JSON string.
            url.onEditorAction(EditorInfo.IME_ACTION_GO);
            a.findViewById(R.id.btnBrowseConvert).performClick();
            shadowOf((WebView) a.findViewById(R.id.webBrowse)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<p>text</p>\"");
            ConversionTest.waitForDialog("Can't connect to URL try again!");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
        // One request per path. The first one carries the page URL percent-encoded as its url
        // parameter.
        assertEquals(3, requests.size());
        assertTrue(requests.get(0).startsWith("http://converter.example/v3url.php?url=http%3A%2F%2F127.0.0.1%3A9%2Fpage&"));
        assertTrue(requests.get(1).startsWith("http://converter.example/v3secure.php?"));
        assertTrue(requests.get(2).startsWith("http://converter.example/v3secure.php?"));
        for (String uri : requests) {
            // Each flag must follow an ampersand, so it is a separate parameter after the first.
            // B5 and landscape come from the preferences written directly above.
            for (String flag : new String[]{"nobackground=1", "pagenumber=1", "grayscale=1", "normaloptions=1",
                    "disablejavascript=1", "disableexternallinks=1", "size=B5", "orientation=landscape"}) {
                assertTrue(uri + " lacks " + flag, uri.contains("&" + flag));
            }
        }
    }
}
