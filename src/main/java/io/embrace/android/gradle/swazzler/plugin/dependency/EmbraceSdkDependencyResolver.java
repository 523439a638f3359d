package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

/**
 * Adds the SDK's core module to every app.
 */
public final class EmbraceSdkDependencyResolver extends DependencyResolver {

    public EmbraceSdkDependencyResolver(Context context) {
        super(context, "core", null, null);
    }
}
