package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Which player plays. STREAM is the built-in media player, for tracks and streams alike; its
 * ordinal is what the PLAYER_TYPE extra carries.
 */
public enum PlayerType {
    STREAM
}
