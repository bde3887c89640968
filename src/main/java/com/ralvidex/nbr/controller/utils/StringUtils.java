package com.ralvidex.nbr.controller.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The names and ids that the controller shares with the transporter.
 */
public final class StringUtils {

    /**
     * Separates the savepoint id from the unique id in a recovery point id
     * ({@code <savepoint id>#<unique id>}); an id without it carries no unique id.
     */
    private static final char UNIQUE_ID_SEPARATOR = '#';

    private StringUtils() {
    }

    /**
     * The unique id in a recovery point id, or null when it has none.
     */
    public static String extractUniqueId(final String pointId) {
        int separator = pointId.lastIndexOf(UNIQUE_ID_SEPARATOR);
        return separator < 0 ? null : pointId.substring(separator + 1);
    }

    /**
     * The savepoint id in a recovery point id.
     */
    public static String extractSavepointId(final String pointId) {
        int separator = pointId.lastIndexOf(UNIQUE_ID_SEPARATOR);
        return separator < 0 ? pointId : pointId.substring(0, separator);
    }

    /**
     * The name of the recovery point a run makes at the given time: the time in ISO-8601, in UTC.
     */
    public static String recoveryPointName(final DateTime timestamp) {
        return timestamp.withZone(DateTimeZone.UTC).toString();
    }
}
