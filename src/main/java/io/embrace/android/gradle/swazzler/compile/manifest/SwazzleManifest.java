package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * The swazzle directives, read from a YAML document whose keys are the fields of these classes.
 */
public final class SwazzleManifest {

    private Map<String, ClassDirective> classes = new HashMap<>();

    private Map<String, InterfaceDirective> interfaces = new HashMap<>();

    private String methodSuffix;

    /**
     * Reads a manifest from YAML.
     *
     * @param yaml The manifest's YAML.
     * @return The manifest.
     */
    public static SwazzleManifest fromYaml(String yaml) {
        Validate.notNull(yaml, "YAML is null.");
        Yaml parser = new Yaml(new Constructor(SwazzleManifest.class, new LoaderOptions()));
        parser.setBeanAccess(BeanAccess.FIELD);
        SwazzleManifest manifest = parser.load(yaml);
        Validate.notBlank(manifest.methodSuffix, "Swazzle manifest has no method suffix.");
        return manifest;
    }

    /**
     * @return The class directives, keyed by class name.
     */
    public Map<String, ClassDirective> getClasses() {
        return classes;
    }

    /**
     * @return The interface directives, keyed by interface name.
     */
    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    /**
     * @return The suffix of the names that swazzled methods' originals get.
     */
    public String getMethodSuffix() {
        return methodSuffix;
    }
}
