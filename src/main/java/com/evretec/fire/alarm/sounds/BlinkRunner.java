/*
 * Wraps a Runnable so that each run of this object calls it once; it keeps no state between runs
 * and never reposts itself.
 */
package com.evretec.fire.alarm.sounds;

/**
 * One step of a blinking view: each run performs the given step (which flips the view). Whoever
 * schedules the blinking posts this runner again for the next step.
 */
public class BlinkRunner implements Runnable {
    private final Runnable step;

    public BlinkRunner(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
