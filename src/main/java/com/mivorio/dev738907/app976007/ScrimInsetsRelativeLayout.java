/*
 * Adds the inset scrim to a RelativeLayout. fitSystemWindows keeps its own copy of the insets,
 * enables drawing if a scrim was given and posts a redraw. draw first renders the children, then
 * covers each inset edge with the scrim. The scrim drawable is read from the shared styleable, and
 * its callback lives only while the view is attached.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private OnInsetsCallback insetsCallback;
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        readAttributes(c, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Shares the ScrimInsetsFrameLayout styleable and reads only its scrim drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrim);

        a.recycle();

        // Turns drawing off until inset values exist; fitSystemWindows may switch it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        // The scrim is painted after the children so that it lies over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // The translation cancels the scroll offset so the strips stay at the view's visible
            // edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        // Drawing turns on only if a scrim drawable was read.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // True consumes the insets so child views are not padded by them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null) {
            // While attached, the drawable can ask this view to redraw; the callback is removed on
            // detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback{
    }
}
