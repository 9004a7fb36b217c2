/*
 * An enum with a single constant, the only player type in this code.
 */
package com.evretec.fire.alarm.sounds;

/**
 * How the player gets a track's sound. STREAM plays it from where it lies, without a copy first.
 */
public enum PlayerType {
    STREAM
}
