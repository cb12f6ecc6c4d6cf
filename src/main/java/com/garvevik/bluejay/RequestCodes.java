/*
 * Supplies PendingIntent request codes from one process-wide counter.
 */
package com.garvevik.bluejay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1001. incrementAndGet keeps codes distinct even when threads call
        // at once.
        return last.incrementAndGet();
    }
}
