// Small replacement for the unavailable com.jkcarino.rtexteditorview library, written for this project.
package com.jkcarino.rtexteditorview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Plain image button used in the editor toolbar layout. */
public class RTextEditorButton extends ImageButton {

    public RTextEditorButton(Context context) {
        super(context);
    }

    public RTextEditorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
