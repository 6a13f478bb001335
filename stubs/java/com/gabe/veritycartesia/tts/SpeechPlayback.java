/*
 * Stand-in for the cloud-voice add-on's speech bookkeeping: one speech id is current at a time,
 * and starting a new speech makes the older ones stale.
 */
package com.gabe.veritycartesia.tts;

import java.util.concurrent.atomic.AtomicLong;

public class SpeechPlayback {

    private static final AtomicLong current = new AtomicLong();

    /** @return the id of the speech that is now current. */
    public static long next() {
        return current.incrementAndGet();
    }

    public static boolean isCurrent(long speechId) {
        return current.get() == speechId;
    }
}
