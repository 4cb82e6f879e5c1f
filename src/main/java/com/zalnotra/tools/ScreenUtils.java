package com.zalnotra.tools;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /** A tablet is a screen of the large size class or more. */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
