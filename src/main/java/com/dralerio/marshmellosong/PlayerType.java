/*
 * A one-value enum naming the only audio source the player has: streaming.
 */
package com.dralerio.marshmellosong;

/**
 * How the player gets its audio. The PLAYER_TYPE extra and broadcasts carry the ordinal.
 */
public enum PlayerType {
	STREAM
}
