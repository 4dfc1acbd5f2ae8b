package com.zalnodor.ustadyusufmansur;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents that differ only in their extras are
 * equal, so each one needs its own code. The count starts from the clock, so a new process does
 * not reuse the codes of PendingIntents that an earlier one left with the system.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator()
    {
    }

    public static int next()
    {
        return (lastId.incrementAndGet());
    }
}
