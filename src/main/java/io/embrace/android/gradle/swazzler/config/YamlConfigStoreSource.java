package io.embrace.android.gradle.swazzler.config;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

/**
 * A source of config values written in YAML.
 */
public final class YamlConfigStoreSource {

    private final String yaml;

    public YamlConfigStoreSource(String yaml) {
        Validate.notNull(yaml, "YAML is null.");
        this.yaml = yaml;
    }

    /**
     * Parses the YAML document.
     *
     * @return Its top-level mapping; empty for an empty document.
     */
    Map<String, Object> read() {
        Map<String, Object> values = new Yaml().load(yaml);
        return values == null ? Collections.emptyMap() : values;
    }
}
