package io.embrace.android.gradle.swazzler;

/**
 * Unchecked exception for a failure of the swazzler process.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
