package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/**
 * Context stores useful data and references required for operation across the plugin.
 */
public final class Context {

    private static final Logger logger = Logger.newLogger(Context.class);

    private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";

    final ConfigStore configStore;

    final Project project;

    final SwazzlerExtension swazzlerExtension;

    final boolean isDebugMode;

    final Map<BaseVariant, BuildInfo> buildInfos;

    final OkHttpClient okHttpClient;

    public Context(ConfigStore configStore,
                   Project project,
                   SwazzlerExtension swazzlerExtension) {
        // All three are checked before any field is set, so a null argument throws
        // NullPointerException and no partly built Context exists.
        Validate.notNull(configStore, "ConfigStore is null.");
        Validate.notNull(project, "Project is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension is null.");

        // Holds one BuildInfo per variant, keyed by the variant object itself.
        this.buildInfos = new HashMap<>();
        // True only when the variable is exactly "DEBUG", case-sensitive. An unset variable gives
        // null, which equals() treats as false.
        this.isDebugMode = "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));

        this.configStore = configStore;
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
        // One client is created per Context and handed to every caller of getOkHttpClient.
        this.okHttpClient = new OkHttpClient();
    }

    /**
     * Gets the config store.
     *
     * @return The config store.
     */
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Gets the Gradle project.
     *
     * @return The Gradle project.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Gets the Swazzler extension.
     *
     * @return The Swazzler extension.
     */
    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    /**
     * Gets the OkHttpClient.
     *
     * @return The OkHttpClient.
     */
    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Indicates whether or not the operation is in debug mode.
     *
     * @return A boolean value.
     */
    public boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Gets the build info for a given variant.
     *
     * @param variant The build variant.
     * @return The build info.
     */
    public BuildInfo getBuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        // Returns null when no BuildInfo was registered for this variant.
        return buildInfos.get(variant);
    }

    /**
     * Registers the build info for its variant.
     *
     * @param buildInfo The build info.
     */
    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // A second registration for the same variant replaces the first.
        buildInfos.put(buildInfo.getVariant(), buildInfo);
        logger.info(String.format("Registered BuildInfo: %s.", buildInfo));
    }
}
