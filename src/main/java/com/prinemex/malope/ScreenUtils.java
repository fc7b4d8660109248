package com.prinemex.malope;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for {@link ColumnGridLayoutManager}. The reference is the width of a phone in
 * portrait, 360dp.
 */
final class ScreenUtils {
	// Width of a phone held upright, in dp
	static final int REFERENCE_WIDTH_DP = 360;

	private ScreenUtils() {
	}

	/**
	 * Columns are adjusted only on screens wider than the reference, such as tablets or a phone in
	 * landscape.
	 */
	static boolean shouldAdjustColumns(Context context) {
		final Configuration config = context.getResources().getConfiguration();
		return config.screenWidthDp > REFERENCE_WIDTH_DP;
	}

	/**
	 * The reference width in pixels for the context's density, for example 1080 at density 3.
	 */
	static int getReferenceWidth(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(REFERENCE_WIDTH_DP * metrics.density);
	}
}
