/*
 * Returns values from one shared atomic counter, so concurrent callers each get a distinct value,
 * starting at 1.
 */
package com.pelsazo.Dubstep.Radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one per call, so PendingIntents built from equal intents are
 * not merged into one.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
