/*
 * Converts density-independent pixels to whole pixels for the given resources; the cast truncates,
 * so 1 dp at density 1.5 gives 1 pixel.
 */
package com.telderen.appfetch.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    public static int dpToPixels(int dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
