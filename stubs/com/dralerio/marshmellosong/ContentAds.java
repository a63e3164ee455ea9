/*
 * Stand-in for the app's ad layer. The original ad network library is not part of this build and
 * is not rebuilt; this class keeps the screens' calls and shows no ad.
 */
package com.dralerio.marshmellosong;

import android.content.Context;
import android.widget.LinearLayout;

public final class ContentAds {
	private ContentAds() {
	}

	/**
	 * Would load a content ad into layout; the stand-in leaves the layout empty.
	 */
	public static void show(Context context, LinearLayout layout) {
	}

	/**
	 * Would refresh the ads shown; the stand-in has none.
	 */
	public static void refresh() {
	}
}
