package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.Validate;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;

/**
 * Adds one SDK module to a variant classpath of the app, where the app needs it.
 */
public abstract class DependencyResolver {

    private final Context context;

    /** Key of the module's coordinates under embrace.sdk in the config store. */
    private final String moduleKey;

    /** Group and name of the library whose presence calls for the module; null for always. */
    private final String requiredGroup;

    private final String requiredName;

    DependencyResolver(Context context, String moduleKey, String requiredGroup, String requiredName) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
        this.moduleKey = moduleKey;
        this.requiredGroup = requiredGroup;
        this.requiredName = requiredName;
    }

    /**
     * Adds the module to the configuration when the app needs it.
     *
     * @param configuration A variant classpath configuration that is about to be resolved.
     * @return The added coordinates, or null when the module is not needed.
     */
    String resolve(Configuration configuration) throws ConfigStoreException {
        if (requiredGroup != null && !dependsOnRequiredLibrary(configuration)) {
            return null;
        }
        String notation = (String) context.getConfigStore().get("embrace", "sdk", moduleKey);
        configuration.getDependencies().add(context.getProject().getDependencies().create(notation));
        return notation;
    }

    private boolean dependsOnRequiredLibrary(Configuration configuration) {
        for (Dependency dependency : configuration.getAllDependencies()) {
            if (requiredGroup.equals(dependency.getGroup()) && requiredName.equals(dependency.getName())) {
                return true;
            }
        }
        return false;
    }
}
