package com.bumptech.glide;

import android.content.Context;

/**
 * Converts dp to whole pixels by the display density.
 */
public final class u62bu64au63au647_2 {
    public static int ﺹﻅﻍز(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
