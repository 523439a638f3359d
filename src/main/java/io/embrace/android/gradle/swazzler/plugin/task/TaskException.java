package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Unchecked exception for a failure of a Swazzler task.
 */
public class TaskException extends RuntimeException {

  public TaskException(String message) {
    super(message);
  }

  public TaskException(String message, Throwable cause) {
    super(message, cause);
  }
}
