package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * A method to add or override: its name, descriptor, and source, in which $.METHOD names the
 * original method.
 */
public final class MethodDirective {

    private String name;

    private String signature;

    private String body;

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public String getBody() {
        return body;
    }
}
