/*
 * Declares the callback through which a background task hands its result back to the caller.
 */
package com.evretec.fire.alarm.sounds;

/**
 * Receives the result of a background task on the main thread. The result's type depends on the
 * task; a caller checks it with instanceof.
 */
public interface AndromoListener {
    void onComplete(Object result);
}
