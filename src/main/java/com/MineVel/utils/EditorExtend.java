/*
 * Sends text into the rich text editor page as JavaScript: each method escapes the string into a
 * double-quoted literal and runs a script that passes it to the summernote instance with id
 * summernote, either pasting it at the cursor or replacing the whole content.
 */
package com.MineVel.utils;

import android.content.Context;
import android.util.AttributeSet;

import java.io.UnsupportedEncodingException;

/**
 * Rich text editor view with helpers that push HTML into the summernote editor.
 */
public class EditorExtend extends com.jkcarino.rtexteditorview.RTextEditorView {

    public EditorExtend(Context context) {
        super(context);
    }

    public EditorExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorExtend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void pasteText(String text) {
        try {
            // Re-decodes the string's default-charset bytes as UTF-8 before it is escaped.
            text = new String(text.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // pasteHTML inserts the HTML at the cursor and keeps the existing content.
        runScript("javascript:var pastetext = \"" + escapeForJs(text) + "\";$('#summernote').summernote('pasteHTML', pastetext);");
    }

    @Override
    public void setHtml(String text) {
        try {
            text = new String(text.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The 'code' call replaces the editor's entire content with abc.
        runScript("var abc = \"" + escapeForJs(text) + "\";$('#summernote').summernote('code', abc);");
    }

    public String getText(){
        return getHtml();
    }

    // Makes the text safe to embed inside a double-quoted JavaScript string literal
    private static String escapeForJs(String text) {
        // Backslashes must be escaped first, otherwise the backslashes added for quotes and line
        // breaks would be doubled; e.g. a"b becomes a\"b and a line break becomes \n.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
