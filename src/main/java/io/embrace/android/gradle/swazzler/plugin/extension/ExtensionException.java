package io.embrace.android.gradle.swazzler.plugin.extension;

/**
 * Checked exception for an invalid or failed extension setup.
 */
public class ExtensionException extends Exception {

  public ExtensionException(String message) {
    super(message);
  }

  public ExtensionException(String message, Throwable cause) {
    super(message, cause);
  }
}
