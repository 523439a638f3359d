/*
 * Listens for project evaluation, and once a project finishes configuring without failure, records
 * the Gradle version, app id and API token as global Sentry tags. beforeEvaluate does nothing. Any
 * exception raised while tagging is sent to Sentry and then rethrown unchanged.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Project evaluation listener. This class adds Sentry tags to global context.
 */
final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {
    private static final String SENTRY_TAG_APP_ID = "app-id";
    private static final String SENTRY_TAG_API_TOKEN = "api-token";
    private static final String SENTRY_TAG_GRADLE_VERSION = "gradle-version";

    private final Context context;

    SwazzlerProjectEvaluationListener(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    @Override
    public void beforeEvaluate(Project project) { }

    @Override
    public void afterEvaluate(Project project, ProjectState projectState) {
        try {
            // Tags are set only when evaluation succeeded. A failed evaluation skips tagging
            // entirely.
            if (projectState.getFailure() == null) {
                setGlobalSentryTags(project);
            }
        } catch (Exception ex) {
            Sentry.newInstance(context).sendException(ex);
            // The try body throws no checked exceptions, so Java's precise rethrow lets this
            // Exception-typed variable be rethrown without a throws clause.
            throw ex;
        }
    }

    private void setGlobalSentryTags(Project project) {
        SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        Sentry.addGlobalTag(SENTRY_TAG_GRADLE_VERSION, project.getGradle().getGradleVersion());
        // Passes null in place of a variant, because these tags are set once per project, not per
        // variant.
        Sentry.addGlobalTag(SENTRY_TAG_APP_ID, VariantUtils.getAppIdForVariant(swazzlerExtension, null));
        // getOrNull yields null when no API token was configured, so this tag can be null.
        Sentry.addGlobalTag(SENTRY_TAG_API_TOKEN, swazzlerExtension.getApiToken().getOrNull());
    }
}
