package com.bumptech.glide;

import android.content.Context;

/**
 * Converts dp to whole pixels by the display density.
 */
public final class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
