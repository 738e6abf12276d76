package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's log. Messages use SLF4J's {} placeholders; debug output follows the logger's level.
 */
public final class FirstStepLog {
    /**
     * All of the mod's messages go through the logger named "firststeps", so one logger setting
     * controls their level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");

    private FirstStepLog() {
    }

    public static boolean isDebugEnabled() {
        return LOGGER.isDebugEnabled();
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
