package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * A field to add: its name and its type's class name.
 */
public final class FieldDirective {

    private String name;

    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
