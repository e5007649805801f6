// Small replacement for the unavailable com.jkcarino.rtexteditorview library, written for this project.
package com.jkcarino.rtexteditorview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** WebView hosting a summernote editor (assets/rtexteditor/editor.html). */
public class RTextEditorView extends WebView {

    /** Name under which {@link JsBridge} is registered in the page. */
    public static final String JS_INTERFACE = "RTextEditor";
    public static final String EDITOR_URL = "file:///android_asset/rtexteditor/editor.html";

    public interface OnTextChangeListener {
        void onTextChanged(String text);
    }

    /** Object the page calls on every content change. */
    public class JsBridge {
        @JavascriptInterface
        public void onTextChanged(final String text) {
            html = text;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyListener(text);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(text);
                    }
                });
            }
        }
    }

    private final List<String> pending = new ArrayList<>();
    private boolean ready;
    private volatile String html = "";
    private OnTextChangeListener listener;

    public RTextEditorView(Context context) {
        this(context, null);
    }

    public RTextEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public RTextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                ready = true;
                for (String script : pending) {
                    runScript(script);
                }
                pending.clear();
            }
        });
    }

    /** Enables JavaScript and registers {@link JsBridge} as {@link #JS_INTERFACE}; call before {@link #loadEditor()}. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void enableJavaScriptBridge() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), JS_INTERFACE);
    }

    /** Loads the editor page; scripts sent before it has finished loading are queued. */
    public void loadEditor() {
        ready = false;
        loadUrl(EDITOR_URL);
    }

    /** Runs a script in the editor page (a leading "javascript:" is ignored). */
    protected void runScript(String script) {
        if (script.startsWith("javascript:")) {
            script = script.substring("javascript:".length());
        }
        if (ready) {
            evaluateJavascript(script, null);
        } else {
            pending.add(script);
        }
    }

    private void exec(String args) {
        runScript("$('#summernote').summernote(" + args + ");");
    }

    public void undo() {
        exec("'undo'");
    }

    public void redo() {
        exec("'redo'");
    }

    public void toggleCodeView() {
        exec("'codeview.toggle'");
    }

    public void insertTable(int colCount, int rowCount) {
        exec("'insertTable', '" + colCount + "x" + rowCount + "'");
    }

    public void insertLink(String text, String url) {
        exec("'createLink', {text: " + quote(text) + ", url: " + quote(url) + ", isNewWindow: true}");
    }

    public void setTextColor(int color) {
        exec("'foreColor', '" + hex(color) + "'");
    }

    public void setTextBackgroundColor(int color) {
        exec("'backColor', '" + hex(color) + "'");
    }

    public void setHtml(String html) {
        exec("'code', " + quote(html));
    }

    public String getHtml() {
        return html;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    private void notifyListener(String text) {
        if (listener != null) {
            listener.onTextChanged(text);
        }
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }

    /** Double-quoted JavaScript string literal. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "\"";
    }
}
