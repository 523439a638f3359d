package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Code for every constructor: before the super() call, right after it, and at the end.
 */
public class InitDirective {

    private String preSuper;

    private String postSuper;

    private String postBody;

    public String getPreSuper() {
        return preSuper;
    }

    public String getPostSuper() {
        return postSuper;
    }

    public String getPostBody() {
        return postBody;
    }
}
