/*
 * Wires the swazzling plugin into a Gradle project when the plugin is applied. apply reads the
 * default YAML config from the plugin's resources, creates the plugin's project extension and
 * builds one Context. That Context is then shared by the project evaluation listener, the
 * dependency manager and its resolvers, the swazzle transform and the per-variant task
 * registration, so it must exist before any of them are created. Any exception during setup is
 * wrapped in a SwazzlerException, sent to Sentry when a Context was already built, and rethrown so
 * the build fails.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * SwazzlerPlugin is the primary plugin class against which Gradle invokes. Function applied for
 * each build variant are defined as task actions.
 */
public final class SwazzlerPlugin implements Plugin<Project> {
    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /** Gradle android property extension key-value */
    private static final String PROPERTY_KEY_ANDROID = "android";

    /** Embrace Gradle extension name. */
    private static final String EXTENSION_EMBRACE = "embrace";

    /** Path to the default config file. */
    private static final String CONFIG_DEFAULT_FILE  = "/config/default.yaml";

    @Override
    public void apply(Project project) throws SwazzlerException {
        logger.info("Linking Embrace.io swazzling operations into build process.");
        // Starts as null so the catch block can tell whether setup got far enough to report
        // through Sentry. A failure while creating the extension or loading the config is rethrown
        // without being reported.
        Context context = null;

        try {

            // Setup config and context.
            ConfigStore configStore = new ConfigStore();
            // Gradle's ExtensionContainer.create throws if the project already has an extension
            // with this name.
            SwazzlerExtension swazzlerExtension = project.getExtensions().create(EXTENSION_EMBRACE, SwazzlerExtension.class, project);
            // The config is read from a classpath resource. A missing or unparsable file throws
            // here, before the Context exists.
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));
            context = new Context(configStore, project, swazzlerExtension);

            // Register project evaluation listener.
            project.getGradle().addProjectEvaluationListener(
                    new SwazzlerProjectEvaluationListener(context));
            logger.info("Successfully registered project evaluation listener.");

            // Configure dependency manager.
            BaseExtension androidExtension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            DependencyManager dependencyManager = new DependencyManager(context);
            logger.info("Registering dependency resolvers.");
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(context));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(context));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(context));
            // addListener registers the dependency manager for whichever Gradle listener
            // interfaces it implements, so its resolvers run from those build callbacks and not
            // during apply.
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");

            // Swazzle transform.
            logger.info("Registering Swazzle transform.");
            // The android extension read above is cast without a check. If the project has no
            // "android" property, androidExtension is null and this call throws, which the catch
            // wraps and reports.
            androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
            logger.info("Successfully registered Swazzle transform.");

            // Only register variant tasks for the "application" plugin.
            if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                // This cast depends on the AppPlugin check above. Library and other
                // non-application modules still get the transform but no variant tasks.
                AppExtension androidAppExtension = (AppExtension) androidExtension;
                logger.info("Executing task registration actions.");
                // DomainObjectCollection.all runs the action for each variant already present and
                // for every variant added later. This covers variants the Android plugin creates
                // after apply returns.
                androidAppExtension.getApplicationVariants().all(new TaskRegistrationAction<>(
                        context,
                        androidAppExtension
                ));
                logger.info("Successfully completed task registration.");
            }

            logger.info("Successfully linked Embrace.io swazzling operations into build process.");

        } catch (Exception ex) {
            // The original exception is kept as the cause, so the underlying failure still shows
            // in the Gradle output.
            SwazzlerException exception = new SwazzlerException("An exception was thrown while establishing the swazzler process.", ex);

            if (context != null) {
                Sentry.newInstance(context).sendException(exception);
            }

            throw exception;
        }
    }
}
