package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Code for the constructor with a given descriptor; a body replaces the whole constructor.
 */
public final class ConstructorDirective extends InitDirective {

    private String signature;

    private String body;

    public String getSignature() {
        return signature;
    }

    public String getBody() {
        return body;
    }
}
