package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Abstract entity representing a task for Swazzler.
 */
public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends DefaultTask {

  protected Context context;
  protected AndroidExtension androidExtension;
  protected Variant variant;

  /**
   * The fields are assigned before onInit runs, so subclasses may read context and variant inside
   * onInit. Any exception from onInit is wrapped in a TaskException that carries the task name.
   */
  void init(Context context, AndroidExtension androidExtension, Variant variant) throws TaskException {

    Validate.notNull(context, "Context is null.");
    Validate.notNull(context, "Android extension is null.");
    Validate.notNull(variant, "Variant is null.");

    this.context = context;
    this.androidExtension = androidExtension;
    this.variant = variant;

    try {

      onInit(context, androidExtension, variant);
    } catch (Exception e) {

      throw new TaskException("An exception was thrown while initializing task: " + getName(), e);
    }
  }

  /**
   * The main method for this to be run in Gradle
   */
  @TaskAction
  public final void run() {

    try {

      // onRun declares no checked exceptions, so anything caught here is unchecked and can be
      // rethrown as-is. It is passed to Sentry first, and the rethrow still fails the Gradle task.
      onRun();
    } catch (Exception e) {

      Sentry.newInstance(context).sendException(e);
      throw e;
    }
  }

  /**
   * Hook for per-task setup and validation, run once from init. It does nothing by default.
   */
  public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
  }

  public abstract void onRun();

  /**
   * Static method used for creating and initializing a Swazzler task for a particular variant.
   *
   * @param context          The context this task is created in.
   * @param taskName         The base name of the task that is being created.
   * @param taskClass        The class reference to the task being created.
   * @param androidExtension The {@link AppExtension} extension.
   * @param variant          The {@link Variant} for which the task is being created.
   * @param <T>              Type for the task being created which must extend {@link GradleTask}.
   * @return The newly created and initialized task is returned.
   */
  public static <T extends GradleTask, Variant extends ApplicationVariant, AndroidExtension extends AppExtension> T createTask(Context context,
                                                                                                                               String taskName,
                                                                                                                               Class<T> taskClass,
                                                                                                                               AndroidExtension androidExtension,
                                                                                                                               Variant variant) {

    Validate.notNull(context, "Context is null.");
    Validate.notBlank(taskName, "Task name is null or blank.");
    Validate.notNull(taskClass, "Task class reference is null.");
    Validate.notNull(variant, "Android extension is null.");
    Validate.notNull(variant, "Variant is null.");

    // The task name is the base name plus the capitalized variant name, e.g.
    // "proguardArtifactUpload" and variant "release" give "proguardArtifactUploadRelease".
    // Gradle's create rejects a duplicate name, so each base name can be created once per variant.
    T task = context.getProject().getTasks().create(taskName + StringUtils.capitalize(variant.getName()), taskClass);
    task.init(context, androidExtension, variant);

    return task;
  }
}
