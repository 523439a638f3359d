package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Holds the plugin's settings as nested keys. A JVM system property named by the dotted keys
 * (e.g. -Dembrace.services.symbol-store.host=localhost:8443) overrides the loaded value.
 */
public final class ConfigStore {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Loads the values of a source, replacing top-level keys that are already loaded.
     *
     * @param source The config source.
     */
    public void load(YamlConfigStoreSource source) {
        Validate.notNull(source, "Config source is null.");
        values.putAll(source.read());
    }

    /**
     * Gets the value found by walking the nested keys.
     *
     * @param keys The keys, outermost first.
     * @return The value.
     * @throws ConfigStoreException when no value stands under the keys.
     */
    public Object get(String... keys) throws ConfigStoreException {
        Validate.notEmpty(keys, "Keys are empty.");
        String path = String.join(".", keys);
        String override = System.getProperty(path);
        if (override != null) {
            return override;
        }

        Object value = values;
        for (String key : keys) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException("Missing config value: " + path);
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }
}
