/*
 * Hands out 1, 2, 3 … from a process-wide AtomicInteger, so concurrent callers get distinct codes
 * until the process restarts.
 */
package com.lorvedex.musikdjremix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents and notifications, a new one per call.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
