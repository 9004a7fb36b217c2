package com.evretec.fire.alarm.sounds;

/**
 * The same shape as AndromoListener, under the name the metadata callers use.
 */
public interface HttpResponseListener extends AndromoListener {
}
