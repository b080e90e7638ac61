package com.mivorio.dev546104.app954432;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one each call. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
