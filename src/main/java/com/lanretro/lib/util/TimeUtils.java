/*
 * Formats epoch milliseconds as UTC timestamps with millisecond precision, through one shared
 * formatter.
 */
package com.lanretro.lib.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Time formatting helpers.
 */
public final class TimeUtils
{
    /**
     * An Instant has no date or time fields of its own, so the UTC zone is needed for the pattern
     * to format it; X prints Z for a zero offset.
     */
    private static final DateTimeFormatter Iso8601 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private TimeUtils(){
    }

    /**
     * ISO-8601 in UTC with milliseconds, e.g. 2026-12-17T08:57:26.123Z.
     */
    public static String toIso8601String(long millis){
        return Iso8601.format(Instant.ofEpochMilli(millis));
    }
}
