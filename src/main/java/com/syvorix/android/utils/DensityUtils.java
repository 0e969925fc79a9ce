/*
 * Converts dp to whole pixels with the system display density, rounded.
 */
package com.syvorix.android.utils;

import android.content.res.Resources;

public class DensityUtils {

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
