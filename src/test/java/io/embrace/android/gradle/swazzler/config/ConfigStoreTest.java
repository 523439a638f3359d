/*
 * Loads YAML text through YamlConfigStoreSource into a ConfigStore and checks lookups by key path:
 * walking nested maps, ConfigStoreException for a missing key, and a system property named by the
 * dotted path taking precedence over the YAML value.
 */
package io.embrace.android.gradle.swazzler.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConfigStoreTest {

    private static ConfigStore load(String yaml) {
        ConfigStore store = new ConfigStore();
        store.load(new YamlConfigStoreSource(yaml));
        return store;
    }

    @Test
    public void getWalksNestedKeysAndThrowsForMissingOnes() throws Exception {
        ConfigStore store = load("a:\n  b:\n    c: value\n  d: leaf\n");

        assertEquals("value", store.get("a", "b", "c"));
        assertThrows(ConfigStoreException.class, () -> store.get("a", "b", "missing"));
        // A key below a plain value is missing too.
        assertThrows(ConfigStoreException.class, () -> store.get("a", "d", "e"));
    }

    @Test
    public void systemPropertyOverridesValue() throws Exception {
        ConfigStore store = load("x:\n  host: from-yaml\n");
        // The property name is the keys joined by dots; clearing it in finally brings the YAML
        // value back and keeps other tests unaffected.
        System.setProperty("x.host", "localhost:8443");
        try {
            assertEquals("localhost:8443", store.get("x", "host"));
        } finally {
            System.clearProperty("x.host");
        }
        assertEquals("from-yaml", store.get("x", "host"));
    }
}
