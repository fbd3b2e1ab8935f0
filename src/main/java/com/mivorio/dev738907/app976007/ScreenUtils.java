/*
 * Decides whether to adapt the column count by comparing the screen's width in pixels with 360dp
 * converted to pixels at this screen's density.
 */
package com.mivorio.dev738907.app976007;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * Width in pixels of the screen the default span counts were chosen for: 360dp.
     */
    public static int getReferenceWidth(Context context) {
        // density is pixels per dp, so density 2.0 gives 720 pixels and 1.5 gives 540. Math.round
        // keeps a fractional result whole by rounding instead of truncating: at density 1.33 the
        // product is 478.8, which becomes 479.
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The column count follows the screen when it is wider than that reference screen.
     */
    public static boolean shouldAdaptColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The screen must be strictly wider, so a 720-pixel-wide screen at density 2.0 equals the
        // reference and does not adapt. widthPixels follows the current orientation.
        return displayMetrics.widthPixels > getReferenceWidth(context);
    }
}
