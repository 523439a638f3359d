package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

/**
 * Adds the SDK's volley module to apps that use Volley.
 */
public final class VolleyDependencyResolver extends DependencyResolver {

    public VolleyDependencyResolver(Context context) {
        super(context, "volley", "com.android.volley", "volley");
    }
}
