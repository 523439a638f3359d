package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when the config store has no value under the requested keys.
 */
public class ConfigStoreException extends Exception {

    public ConfigStoreException(String message) {
        super(message);
    }
}
