package io.embrace.android.gradle.swazzler;

import org.apache.commons.lang3.Validate;
import org.gradle.api.logging.Logging;

/**
 * Logger for the plugin's classes, writing through Gradle's logging.
 */
public final class Logger {

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    /**
     * Creates a logger named after a class.
     *
     * @param clazz The class that logs.
     * @return The logger.
     */
    public static Logger newLogger(Class<?> clazz) {
        Validate.notNull(clazz, "Class is null.");
        return new Logger(clazz);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void error(String message) {
        logger.error(message);
    }
}
