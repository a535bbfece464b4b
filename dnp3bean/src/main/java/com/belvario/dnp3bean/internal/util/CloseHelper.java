/*
 * Closes an AutoCloseable while swallowing any Exception it throws, with one variant logging a
 * warning and two staying silent. A null argument raises a NullPointerException inside the try,
 * which is caught like any other Exception. Errors still propagate.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.logging.Logger;

public final class CloseHelper {

    private static final Logger logger = Logger.getLogger(CloseHelper.class.getName());

    public static void closeOrLog(AutoCloseable autoCloseable) {
        try {
            autoCloseable.close();
        } catch (Exception e) {
            // Only the exception's class name and message are logged, without a stack trace.
            logger.warning("Error closing resource " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public static void closeNullableSilently(AutoCloseable autoCloseable) {
        if (autoCloseable == null) {
            return;
        }
        try {
            autoCloseable.close();
        } catch (Exception ignored) {

        }
    }

    public static void closeSilently(AutoCloseable autoCloseable) {
        try {
            autoCloseable.close();
        } catch (Exception ignored) {
        }
    }
}
