package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import io.sentry.SentryClient;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.SystemOutLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Reports the plugin's own failures to Sentry, with the tags set for the whole build. An empty
 * DSN (embrace.services.sentry.dsn) turns reporting off.
 */
public final class Sentry {
    private static final Logger logger = Logger.newLogger(Sentry.class);

    /** The build ends right after a report, so sending waits up to this long. */
    private static final long FLUSH_TIMEOUT_MILLIS = 10000;

    private static final Map<String, String> globalTags = new ConcurrentHashMap<>();

    private final String dsn;

    private final boolean debug;

    private Sentry(String dsn, boolean debug) {
        this.dsn = dsn;
        this.debug = debug;
    }

    /**
     * Creates a reporter with the context's config.
     *
     * @param context The Swazzler context.
     * @return The reporter.
     */
    public static Sentry newInstance(Context context) {
        Validate.notNull(context, "Context is null.");
        String dsn = null;
        try {
            dsn = (String) context.getConfigStore().get("embrace", "services", "sentry", "dsn");
        } catch (ConfigStoreException ex) {
            logger.warn("No Sentry DSN is configured: " + ex.getMessage());
        }
        return new Sentry(dsn, context.isDebugMode());
    }

    /**
     * Adds a tag to every later event. A null value removes the tag.
     *
     * @param key   Tag name.
     * @param value Tag value.
     */
    public static void addGlobalTag(String key, String value) {
        Validate.notBlank(key, "Tag key is blank.");
        if (value == null) {
            globalTags.remove(key);
        } else {
            globalTags.put(key, value);
        }
    }

    /**
     * Sends an exception with the global tags, and waits until it is sent.
     *
     * @param exception The exception.
     */
    public void sendException(Throwable exception) {
        if (StringUtils.isBlank(dsn)) {
            return;
        }

        SentryOptions options = new SentryOptions();
        options.setDsn(dsn);
        options.setDebug(debug);
        if (debug) {
            options.setLogger(new SystemOutLogger());
        }
        options.setEnableUncaughtExceptionHandler(false);
        SentryClient client = new SentryClient(options);
        try {
            SentryEvent event = new SentryEvent(exception);
            globalTags.forEach(event::setTag);
            client.captureEvent(event, null, null);
            client.flush(FLUSH_TIMEOUT_MILLIS);
        } catch (RuntimeException ex) {
            logger.warn("Failed sending exception to Sentry: " + ex);
        } finally {
            client.close();
        }
    }
}
