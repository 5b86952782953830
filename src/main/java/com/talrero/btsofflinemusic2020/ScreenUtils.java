package com.talrero.btsofflinemusic2020;

import android.content.Context;

public class ScreenUtils
{
    /** Tablets (smallest width 600dp or more) fit their grid columns to the list's width. */
    public static boolean useAdaptiveColumns(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Width of the display in pixels. */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
