// Small replacement for the unavailable com.jkcarino.rtexteditorview library, written for this project.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Container for the editor's buttons; only remembers the editor it belongs to. */
public class RTextEditorToolbar extends LinearLayout {

    private RTextEditorView editorView;

    public RTextEditorToolbar(Context context) {
        super(context);
    }

    public RTextEditorToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditorView(RTextEditorView editorView) {
        this.editorView = editorView;
    }
}
