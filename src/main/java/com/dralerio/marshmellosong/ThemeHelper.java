/*
 * Static helpers over a Context's theme: they resolve attributes to resource ids or colours, and
 * pick contrast or dimmed colours.
 */
package com.dralerio.marshmellosong;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeHelper {
	/** Luminance at which black and white text have the same contrast. */
	private static final double CONTRAST_LUMINANCE = 0.179;

	private ThemeHelper() {
	}

	/**
	 * Returns the resource id that attr names in context's theme, or 0 when the theme lacks it.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();

		// resolveRefs true follows attribute references down to the final value.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}

		return 0;
	}

	/**
	 * Returns the background colour (colorPrimary) that the theme overlay themeRes gives on top of
	 * context's theme.
	 */
	public static int resolveTheme(Context context, int themeRes) {
		// The wrapper applies themeRes over context's theme for this lookup only.
		return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/**
	 * Returns black or white, whichever reads better on color.
	 */
	public static int contrastColor(int color) {
		// Alpha is forced to opaque, so a translucent colour is judged by its RGB alone. Example:
		// pure yellow has luminance about 0.93 and gets black.
		return ColorUtils.calculateLuminance(color | 0xFF000000) > CONTRAST_LUMINANCE ?
				Color.BLACK : Color.WHITE;
	}

	/**
	 * Returns the colour halfway between background and foreground: a dimmed foreground.
	 */
	public static int blendColors(int background, int foreground) {
		return ColorUtils.blendARGB(background, foreground, 0.5f);
	}

	/**
	 * Returns the colour that attr gives in context's theme, or 0 when the theme lacks it.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();

		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}

		// A colour resource is looked up through ContextCompat; a literal colour is held in data.
		if (value.resourceId != 0) {
			return ContextCompat.getColor(context, value.resourceId);
		}

		return value.data;
	}
}
