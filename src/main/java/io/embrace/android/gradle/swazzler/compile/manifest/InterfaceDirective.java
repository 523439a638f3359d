package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Directive for the classes that directly implement an interface.
 */
public final class InterfaceDirective extends ObjectTypeDirective {
}
