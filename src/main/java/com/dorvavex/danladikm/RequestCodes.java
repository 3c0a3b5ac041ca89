package com.dorvavex.danladikm;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ, so that PendingIntents made with them stay apart. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    static int next() {
        return lastCode.incrementAndGet();
    }
}
