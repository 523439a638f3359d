package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The changes to make to a class: fields to add, init code for every constructor, constructors to
 * change and methods to add or override. The maps' keys only label their directives.
 */
public abstract class ObjectTypeDirective {

    private InitDirective init;

    private Map<String, FieldDirective> fields = new HashMap<>();

    private Map<String, ConstructorDirective> constructors = new HashMap<>();

    private Map<String, MethodDirective> methods = new HashMap<>();

    public InitDirective getInit() {
        return init;
    }

    public Map<String, FieldDirective> getFields() {
        return fields;
    }

    public Map<String, ConstructorDirective> getConstructors() {
        return constructors;
    }

    public Map<String, MethodDirective> getMethods() {
        return methods;
    }
}
