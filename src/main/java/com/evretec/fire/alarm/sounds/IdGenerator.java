/*
 * Hands out increasing ints from one shared AtomicInteger, so two concurrent calls get different
 * values.
 */
package com.evretec.fire.alarm.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from every id handed out before in this process, from any thread.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first call returns 1.
        return lastId.incrementAndGet();
    }
}
