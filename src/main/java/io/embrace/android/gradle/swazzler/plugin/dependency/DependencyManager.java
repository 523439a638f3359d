/*
 * Listens to Gradle dependency resolution and, for each of this project's variant classpath
 * configurations, asks every registered resolver in turn to add its SDK module just before the
 * configuration resolves. Resolvers are consulted at each beforeResolve call, so one added later
 * only affects resolutions that happen after it. Any failure, checked or not, is reported to
 * Sentry and rethrown as a SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * Adds the SDK modules that the app needs to its variant classpaths (on AGP 2.3,
 * _&lt;variant&gt;Compile and _&lt;variant&gt;Apk) just before Gradle resolves them.
 */
public final class DependencyManager implements DependencyResolutionListener {
    private static final Logger logger = Logger.newLogger(DependencyManager.class);

    /**
     * matches() requires the whole name to fit, e.g. _debugCompile or _releaseApk pass, while
     * debugCompile without the underscore or _debugCompileOnly are skipped.
     */
    private static final Pattern VARIANT_CLASSPATH = Pattern.compile("_\\w+(Compile|Apk)");

    private final Context context;

    /**
     * Asked in insertion order; a resolver added twice is kept and asked twice.
     */
    private final List<DependencyResolver> resolvers = new ArrayList<>();

    public DependencyManager(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    /**
     * Adds a resolver that is asked for each variant classpath.
     *
     * @param resolver The dependency resolver.
     */
    public void addDependencyResolver(DependencyResolver resolver) {
        Validate.notNull(resolver, "Dependency resolver is null.");
        resolvers.add(resolver);
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        // absoluteProjectPath turns a name into this project's path, e.g. _debugCompile in project
        // :app becomes :app:_debugCompile, which equals the configuration's path only when it
        // belongs to this project.
        Project project = context.getProject();
        // The listener hears every project's resolutions; only this project's classpaths count.
        if (!VARIANT_CLASSPATH.matcher(dependencies.getName()).matches()
                || !project.absoluteProjectPath(dependencies.getName()).equals(dependencies.getPath())) {
            return;
        }

        try {
            Configuration configuration = project.getConfigurations().getByName(dependencies.getName());
            for (DependencyResolver resolver : resolvers) {
                // A null notation means the resolver added nothing to this configuration.
                String notation = resolver.resolve(configuration);
                if (notation != null) {
                    logger.info(String.format("Added dependency %s to %s.", notation, dependencies.getName()));
                }
            }
        } catch (Exception ex) {
            // Also wraps the checked ConfigStoreException so the listener can throw it; the report
            // is sent before rethrowing.
            SwazzlerException exception = new SwazzlerException("An exception was thrown while adding SDK dependencies.", ex);
            Sentry.newInstance(context).sendException(exception);
            throw exception;
        }
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) { }
}
