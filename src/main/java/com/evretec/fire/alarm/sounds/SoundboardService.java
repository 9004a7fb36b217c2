package com.evretec.fire.alarm.sounds;

/**
 * The audio service the soundboard screen binds (action
 * com.evretec.fire.alarm.sounds.soundboard.action.START); it plays the board's sounds as
 * AudioService does.
 */
public class SoundboardService extends AudioService {
}
