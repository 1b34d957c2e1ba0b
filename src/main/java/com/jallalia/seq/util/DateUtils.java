/*
 * Formats dates as text. day and yesterday read the system clock in the default time zone and give
 * eight digits: year, then month, then day. format applies any pattern the caller passes.
 */
package com.jallalia.seq.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * date helpers
 */
public final class DateUtils {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private DateUtils() {
    }

    /**
     * today as yyyyMMdd
     */
    public static String day() {
        return LocalDate.now().format(DAY);
    }

    /**
     * yesterday as yyyyMMdd
     */
    public static String yesterday() {
        return LocalDate.now().minusDays(1).format(DAY);
    }

    /**
     * format the time with the given pattern
     */
    public static String format(LocalDateTime time, String pattern) {
        // The pattern is compiled on every call, unlike the shared DAY formatter; an invalid
        // pattern makes ofPattern throw IllegalArgumentException.
        return time.format(DateTimeFormatter.ofPattern(pattern));
    }
}
