/*
 * A block of consecutive values that many threads draw at once. Each call takes a distinct number
 * through an atomic increment. Once the counter passes max, callers get -1 and the over flag is
 * raised.
 */
package com.jallalia.seq.range;

import java.util.concurrent.atomic.AtomicLong;

/**
 * the values from min to max, both included, drawn by many threads without a lock.
 */
public class SeqRange {

    private final AtomicLong value;

    private final long max;

    /**
     * Volatile so that a flag set by one thread is seen by others calling isOver.
     */
    private volatile boolean over = false;

    public SeqRange(long min, long max) {
        this.value = new AtomicLong(min);
        this.max = max;
    }

    /**
     * get the next value of the range
     *
     * @return the next value, or -1 once the range is spent
     */
    public long getAndIncrement() {
        // The counter keeps climbing past max, so every later call returns -1 too. For example,
        // min 4 and max 6 give 4, 5, 6, then -1.
        long currentValue = value.getAndIncrement();
        if (currentValue > max) {
            over = true;
            return -1;
        }
        return currentValue;
    }

    /**
     * whether the range is spent
     */
    public boolean isOver() {
        return over;
    }
}
