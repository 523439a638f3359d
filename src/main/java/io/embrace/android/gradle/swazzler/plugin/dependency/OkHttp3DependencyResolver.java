package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

/**
 * Adds the SDK's okhttp3 module to apps that use OkHttp 3.
 */
public final class OkHttp3DependencyResolver extends DependencyResolver {

    public OkHttp3DependencyResolver(Context context) {
        super(context, "okhttp3", "com.squareup.okhttp3", "okhttp");
    }
}
