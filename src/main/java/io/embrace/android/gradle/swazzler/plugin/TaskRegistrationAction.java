/*
 * Runs once for each application variant. It stores a BuildInfo for the variant in the shared
 * Context, then creates three tasks and wires them into the Android task graph by looking up tasks
 * whose names are built from the variant name. Resource injection is ordered after Java
 * compilation and before Java resource processing. ProGuard rules injection runs just before the
 * ProGuard transform, and the artifact upload runs just after it. Each registration is
 * independent: a missing dependent task is logged and that step is skipped, while any other
 * exception is sent to Sentry and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardRulesInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;

/**
 * TaskRegistrationAction is the integration point for all Embrace.io swazzler tasks.
 *
 * @param <Variant> Application variant.
 * @param <AndroidExtension> Android extension.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant> {
    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

    /** Swazzler context */
    private final Context context;

    /** Android extension for the gradle project. */
    private final AndroidExtension androidExtension;

    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public void execute(Variant variant) {
        try {
            Validate.notNull(variant, "Variant is null.");
            // The BuildInfo is registered first, so it is already in the Context when the tasks
            // below are created. A second call for the same variant replaces the earlier entry,
            // because the Context stores them in a map.
            context.registerBuildInfo(new BuildInfo(variant));
            registerResourceInjectionTask(variant);
            registerProguardRulesInjectionTask(variant);
            registerProguardArtifactUploadTask(variant);
        } catch (Exception ex) {
            Sentry.newInstance(context).sendException(ex);
            // The same exception is rethrown, so a failure for one variant still fails the build
            // after it has been reported.
            throw ex;
        }
    }

    void registerResourceInjectionTask(Variant variant) {
        try {
            // The task is created before the lookups below. A missing dependent task therefore
            // skips only the wiring and the success log, not the creation.
            ResourceInjectionTask resourceInjectionTask = GradleTask.createTask(
                    context,
                    ResourceInjectionTask.NAME,
                    ResourceInjectionTask.class,
                    androidExtension,
                    variant
            );

            // For a variant named "debug" this looks up "processDebugJavaRes". getByName throws
            // UnknownTaskException when no such task exists.
            Task processJavaResTask = context.getProject().getTasks().getByName(
                    String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));

            Task compileJavaWithJavacTask = context.getProject().getTasks().getByName(
                    String.format("compile%sJavaWithJavac", StringUtils.capitalize(variant.getName())));

            // Tasks dependencies.
            resourceInjectionTask.dependsOn(compileJavaWithJavacTask);
            // Together these two lines order the work as compile, then resource injection, then
            // Java resource processing, so the injection sees compiled output before resources are
            // packaged.
            processJavaResTask.dependsOn(resourceInjectionTask);

            logger.info("Successfully registered Gradle task: " + resourceInjectionTask.getName());
        } catch(UnknownTaskException ex) {
            // A missing task is logged at info level and not rethrown, so the other two
            // registrations for this variant still run.
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", ResourceInjectionTask.NAME, variant.getName()));
        }
    }

    void registerProguardRulesInjectionTask(Variant variant) {
        try {
            ProguardRulesInjectionTask proguardRulesInjectionTask = GradleTask.createTask(
                    context,
                    ProguardRulesInjectionTask.NAME,
                    ProguardRulesInjectionTask.class,
                    androidExtension,
                    variant
            );

            // For a variant named "release" the name becomes
            // "transformClassesAndResourcesWithProguardForRelease". If the variant has no task by
            // that name, this registration is skipped.
            Task proguardTask = context.getProject().getTasks().getByName(
                    String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));

            // Tasks dependencies.
            proguardTask.dependsOn(proguardRulesInjectionTask);
            // With dependsOn one way and finalizedBy the other, requesting either task runs both,
            // with the rules injection first.
            proguardRulesInjectionTask.finalizedBy(proguardTask);

            logger.info("Successfully registered Gradle task: " + proguardRulesInjectionTask.getName());
        } catch(UnknownTaskException ex) {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", ProguardRulesInjectionTask.NAME, variant.getName()));
        }
    }

    void registerProguardArtifactUploadTask(Variant variant) {
        try {
            ProguardArtifactUploadTask proguardArtifactUploadTask = GradleTask.createTask(
                    context,
                    ProguardArtifactUploadTask.NAME,
                    ProguardArtifactUploadTask.class,
                    androidExtension,
                    variant
            );

            // The same ProGuard task lookup as in the rules registration, repeated here so this
            // step can fail or succeed on its own.
            Task proguardTask = context.getProject().getTasks().getByName(
                    String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));

            // Tasks dependencies.
            proguardArtifactUploadTask.dependsOn(proguardTask);
            // finalizedBy schedules the upload after ProGuard whenever ProGuard runs. dependsOn
            // keeps that order when the upload task is requested directly.
            proguardTask.finalizedBy(proguardArtifactUploadTask);

            logger.info("Successfully registered Gradle task: " + proguardArtifactUploadTask.getName());
        } catch(UnknownTaskException ex) {
            // As with the other steps, a missing ProGuard task only skips the upload wiring for
            // this variant.
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.", ProguardArtifactUploadTask.NAME, variant.getName()));
        }
    }
}
