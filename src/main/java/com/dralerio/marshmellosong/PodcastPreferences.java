/*
 * Reads the player type from a private SharedPreferences file under a fixed file name and key.
 */
package com.dralerio.marshmellosong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings, kept in the app's preferences.
 */
public final class PodcastPreferences {
	static final String PREFS_NAME = "com.dralerio.marshmellosong.PodcastPreferences";
	static final String KEY_PLAYER_TYPE = "com.dralerio.marshmellosong.PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type by name, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// The default is stored by name, so it reads back the same way. valueOf throws
		// IllegalArgumentException when the stored name matches no PlayerType.
		return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
