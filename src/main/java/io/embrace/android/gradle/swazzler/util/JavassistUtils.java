package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * Javassist helpers.
 */
public final class JavassistUtils {

    private JavassistUtils() { }

    /**
     * Finds a method that a class declares itself.
     *
     * @param clazz     Input class.
     * @param name      Method name.
     * @param signature Method descriptor, e.g. "()Lokhttp3/OkHttpClient;".
     * @return The method, or null when the class doesn't declare it.
     */
    public static CtMethod findDeclaredMethod(CtClass clazz, String name, String signature) {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getSignature().equals(signature)) {
                return method;
            }
        }
        return null;
    }
}
