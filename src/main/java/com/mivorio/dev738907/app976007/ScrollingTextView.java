/*
 * A TextView that always reports being focused, so focus-dependent TextView behaviour, such as
 * marquee scrolling, keeps running. Focus changes from the view and the window are passed on only
 * when focus is gained.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus never reaches TextView's own handling.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is ignored in the same way.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
