/*
 * Drives the HTML editor screen under Robolectric: text goes in through the editor's JavaScript
 * bridge, and results are read back as the last script the shadowed WebView evaluated. Each test
 * opens the screen with openEditor and then fires pageLoaded, so the fragment treats the page as
 * ready. Only after that does it click toolbar buttons, dialogs or menu items and assert the exact
 * summernote command sent. Content reaches the fragment only through type, so type must come
 * before any save, copy or share step. AppHost.idle after each action runs queued main-looper work
 * before the assertion.
 */
package com.MineVel;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jkcarino.rtexteditorview.RTextEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlEditorTest {
    /**
     * Kept across openEditor calls, so reopening the screen reuses the same MainActivity and its
     * "p" preferences instead of launching a fresh one.
     */
    private MainActivity activity;
    private Fragment frag;
    private RTextEditorView editor;

    /**
     * The activity is launched only on the first call. Later calls open a new fragment and fetch
     * the editor view again, because the old fragment's view is gone after switching screens.
     */
    private void openEditor() {
        if (activity == null) activity = AppHost.launchMain();
        frag = AppHost.open(activity, R.id.html);
        editor = frag.getView().findViewById(R.id.editor_view);
    }

    /**
     * Fakes the end of the page load. The reopen test shows that saved content is pushed into the
     * page at this point, so this must run after openEditor and before asserting on js().
     */
    private void pageLoaded() {
        shadowOf(editor).getWebViewClient().onPageFinished(editor, RTextEditorView.EDITOR_URL);
    }

    /**
     * Text changes arrive the way the page reports them, through the registered JavaScript
     * interface object. Idling then lets the fragment's handler run.
     */
    private void type(String html) {
        ((RTextEditorView.JsBridge) shadowOf(editor).getJavascriptInterface(RTextEditorView.JS_INTERFACE)).onTextChanged(html);
        AppHost.idle();
    }

    /**
     * Only the most recent script is kept, so each assertion must directly follow the action that
     * produced it.
     */
    private String js() {
        return shadowOf(editor).getLastEvaluatedJavascript();
    }

    private void click(int id) {
        frag.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    /**
     * Fails with the tag as the message when the dialog fragment was never added, instead of a
     * null pointer later.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) frag.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    private void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /**
     * Looks up the snackbar text in the decor view and returns null when no snackbar is showing.
     */
    private String snackbar() {
        TextView t = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void savedContentAndNameAreRestoredOnReopen() {
        openEditor();
        pageLoaded();
        // The content holds a newline on purpose, to check how it is stored and later sent back to
        // the page.
        type("<p style=\"color:red\">Hi</p>\n<p>there</p>");
        ((EditText) frag.getView().findViewById(R.id.nameConvert)).setText("notes");
        click(R.id.save);
        SharedPreferences p = activity.getSharedPreferences("p", Context.MODE_PRIVATE);
        assertEquals("<p style=\"color:red\">Hi</p>\n<p>there</p>", p.getString("maindata", null));
        assertEquals("notes", p.getString("nameConvert", null));
        assertEquals("Save Successfull", snackbar());

        // Switching to another screen and back rebuilds the fragment, so the name and content
        // below must come from preferences, not from the old view.
        AppHost.open(activity, R.id.convert);
        openEditor();
        assertEquals("notes", ((EditText) frag.getView().findViewById(R.id.nameConvert)).getText().toString());
        pageLoaded();
        // On reload the stored newline becomes a br tag and the inner quotes are escaped. This is
        // because the content is embedded as a JavaScript string literal assigned to abc before
        // the summernote code call.
        assertTrue(js(), js().contains("\"<p style=\\\"color:red\\\">Hi</p><br /><p>there</p>\";$('#summernote').summernote('code', abc);"));
    }

    @Test
    public void undoRedoAndCodeViewReachThePage() {
        openEditor();
        pageLoaded();
        click(R.id.undo);
        assertEquals("$('#summernote').summernote('undo');", js());
        click(R.id.redo);
        assertEquals("$('#summernote').summernote('redo');", js());
        click(R.id.editor_code);
        assertEquals("$('#summernote').summernote('codeview.toggle');", js());
    }

    @Test
    public void pickedColoursReachThePage() {
        openEditor();
        pageLoaded();
        click(R.id.text_fore_color);
        // The colour picker sits in the activity's framework fragment manager, not in the support
        // manager that frag uses.
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
        assertNotNull(picker);
        // Pressing OK without choosing keeps the picker's starting colour, which comes out as
        // '#000000' for foreColor.
        press((AlertDialog) picker.getDialog());
        assertEquals("$('#summernote').summernote('foreColor', '#000000');", js());

        click(R.id.text_back_color);
        picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
        assertNotNull(picker);
        // Calls the listener directly with dialog id 1, which the test pairs with background
        // colour. The alpha byte of 0xFF12AB34 is dropped, and the rest is written as six
        // lowercase hex digits: '#12ab34'.
        activity.onColorSelected(1, 0xFF12AB34);
        assertEquals("$('#summernote').summernote('backColor', '#12ab34');", js());
    }

    @Test
    public void tableOfColumnsByRowsIsInsertedUnlessAFieldIsEmpty() {
        openEditor();
        pageLoaded();
        click(R.id.insert_table);
        // Columns come first in the size string: 3 columns and 2 rows give '3x2'.
        AlertDialog d = dialog("insert-table-dialog");
        ((EditText) d.findViewById(R.id.column_count)).setText("3");
        ((EditText) d.findViewById(R.id.row_count)).setText("2");
        press(d);
        assertEquals("$('#summernote').summernote('insertTable', '3x2');", js());

        click(R.id.insert_table);
        d = dialog("insert-table-dialog");
        ((EditText) d.findViewById(R.id.column_count)).setText("4");
        // With the row field left empty, no script is evaluated, so js() still holds the earlier
        // '3x2' command.
        press(d);
        assertEquals("$('#summernote').summernote('insertTable', '3x2');", js());
    }

    @Test
    public void linkWithSelectedTextIsInserted() {
        openEditor();
        pageLoaded();
        click(R.id.insert_link);
        // Insert link first asks the page for its current selection; the reply comes back through
        // the evaluation callback.
        assertTrue(js(), js().contains("window.getSelection().toString()"));
        // The callback value is a JSON-encoded string, so its surrounding quotes must be stripped
        // before sel fills the text field.
        shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue("\"sel\"");
        AppHost.idle();
        AlertDialog d = dialog("insert-link-dialog");
        assertEquals("sel", ((EditText) d.findViewById(R.id.text_to_display)).getText().toString());
        ((EditText) d.findViewById(R.id.link_to)).setText("https://example.com/a");
        press(d);
        assertEquals("$('#summernote').summernote('createLink', {text: \"sel\", url: \"https://example.com/a\", isNewWindow: true});", js());
    }

    @Test
    public void pickedGalleryImageIsPastedAsBase64() {
        openEditor();
        pageLoaded();
        click(R.id.insert_image);
        // The image picker is wrapped in a chooser, so the GET_CONTENT intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is encoded so the fragment has decodable image bytes. The shadow content
        // resolver returns them when the uri is opened.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // A cancelled result must leave the page untouched, so the last script is saved here for
        // comparison.
        String before = js();
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(uri));
        AppHost.idle();
        assertEquals(before, js());
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        // The paste arrives later, not by the time idle returns, so the test polls until the
        // pasteHTML command shows up.
        AppHost.waitFor(() -> js().contains("pasteHTML"));
        // Requires an img tag with escaped quotes and a base64 PNG payload of at least eight
        // characters, assigned to pastetext before pasteHTML.
        assertTrue(js(), js().matches("(?s)var pastetext = \".*<img src=\\\\\"data:image/png;base64,[A-Za-z0-9+/=]{8,}\\\\\" style=.*\";\\$\\('#summernote'\\)\\.summernote\\('pasteHTML', pastetext\\);"));
    }

    /**
     * Options-menu items belong to the activity's menu, not the fragment's view, so they are
     * clicked through the activity shadow.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        AppHost.idle();
    }

    @Test
    public void copyAndShareSendTheText() {
        openEditor();
        pageLoaded();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        menu(R.id.copytext);
        // Before any text is typed, copy puts nothing on the clipboard.
        assertFalse(cm.hasPrimaryClip());

        // Markup is removed before copying, including the rules inside the leading style block, so
        // only the visible words reach the clipboard. trim allows for surrounding whitespace.
        type("<style>.note-popover.popover.in.note-image-popover.bottom {position: fixed !important;top: 0px !important;}</style><p>Hello <b>world</b></p>");
        menu(R.id.copytext);
        assertEquals("Hello world", cm.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertEquals("Note Text Copied", snackbar());

        menu(R.id.action_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the same stripped text as ACTION_SEND, with a fixed subject.
        assertEquals("Hello world", send.getStringExtra(Intent.EXTRA_TEXT).trim());
        assertEquals("Shared from Web to PDF", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
