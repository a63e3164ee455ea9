/*
 * Static helpers that read the app's accent colour from the theme and its label from the manifest.
 */
package com.dralerio.marshmellosong;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppUtils {
	/**
	 * The private constructor leaves only the static methods for use.
	 */
	private AppUtils() {
	}

	/**
	 * Returns the app's accent colour (colorAccent of the theme).
	 */
	public static int defaultColor(Context context) {
		return ThemeHelper.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * Returns the app's name, its label in the manifest. The screens pass their accent colour; the
	 * name goes into plain text, so it carries no colour.
	 */
	public static String appName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
