package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Directive for a class and its subclasses.
 */
public final class ClassDirective extends ObjectTypeDirective {
}
