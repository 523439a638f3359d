/*
 * Builds small classes in a javassist ClassPool, swazzles them through a Swazzler driven by the
 * YAML in MANIFEST, then loads them with javassist's Loader and checks the result by reflection.
 * swazzle() collects a class's class and interface directives, calls onPreSwazzleClass, then
 * applies each directive in turn. JUnit makes a new instance per test, so each test has its own
 * pool and can reuse class names.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Loader;

import org.junit.Test;

/**
 * Swazzler's rules on small classes made with javassist, swazzled the way SwazzleTransform does.
 */
public class SwazzlerTest {

    /**
     * A class entry reaches its class and subclasses, an interface entry only direct implementers.
     * $.METHOD($$) calls the original with all arguments ($$ is javassist's), $.FOO is an
     * undefined macro for t.Bad, init.postBody runs after every constructor, and
     * constructors.withN only after the (I)V one.
     */
    private static final String MANIFEST = String.join("\n",
            "methodSuffix: $sw",
            "classes:",
            "  t.Base:",
            "    fields: {calls: {name: calls, type: int}}",
            "    methods:",
            "      value: {name: value, signature: ()I, body: 'public int value() { calls++; return $.METHOD($$); }'}",
            "  t.Ctor:",
            "    fields: {tag: {name: tag, type: java.lang.String}}",
            "    init: {postBody: 'tag = \"init\";'}",
            "    constructors: {withN: {signature: (I)V, postBody: 'n = n * 10;'}}",
            "  t.Bad:",
            "    methods: {value: {name: value, signature: ()I, body: 'public int value() { return $.FOO(); }'}}",
            "interfaces:",
            "  t.Marker: {fields: {marked: {name: marked, type: int}}}");

    private final ClassPool pool = new ClassPool(true);

    private final Swazzler swazzler = new Swazzler(mock(Context.class), SwazzleManifest.fromYaml(MANIFEST), pool);

    /**
     * A null superclass leaves java.lang.Object; the public no-argument constructor lets tests
     * call newInstance.
     */
    private CtClass makeClass(String name, CtClass superclass, String... methods) throws Exception {
        CtClass clazz = pool.makeClass(name, superclass);
        clazz.addConstructor(CtNewConstructor.defaultConstructor(clazz));
        for (String method : methods) {
            clazz.addMethod(CtNewMethod.make(method, clazz));
        }
        return clazz;
    }

    private void swazzle(CtClass clazz) throws Exception {
        List<ObjectTypeDirective> directives = new ArrayList<>(swazzler.getClassDirectives(clazz));
        directives.addAll(swazzler.getInterfaceDirectives(clazz));
        swazzler.onPreSwazzleClass(clazz);
        for (ObjectTypeDirective directive : directives) {
            swazzler.swazzleClass(clazz, directive);
        }
    }

    /**
     * Reads the field declared by declaringClass itself, so the base's and subclass's calls
     * fields, each added by swazzling, are read apart.
     */
    private static Object field(Object object, Class<?> declaringClass, String name) throws Exception {
        java.lang.reflect.Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void injectedCodeRunsOnceForDeclaredAndInheritedMethods() throws Exception {
        CtClass base = makeClass("t.Base", null, "public int value() { return 1; }");
        CtClass overriding = makeClass("t.Overriding", base, "public int value() { return super.value() + 1; }");
        CtClass inheriting = makeClass("t.Inheriting", base);
        // The directive of t.Base is found through the superclass.
        assertEquals(1, swazzler.getClassDirectives(overriding).size());
        swazzle(base);
        swazzle(overriding);
        swazzle(inheriting);

        Loader loader = new Loader(pool);
        Class<?> baseClass = loader.loadClass("t.Base");
        Object overridingObject = loader.loadClass("t.Overriding").newInstance();
        Object inheritingObject = loader.loadClass("t.Inheriting").newInstance();
        Object baseObject = baseClass.newInstance();

        // $.METHOD of a declared method calls the renamed original.
        assertEquals(1, baseClass.getMethod("value").invoke(baseObject));
        assertEquals(1, field(baseObject, baseClass, "calls"));
        // The subclass's call to super reaches the base's wrapper, which skips the injected code.
        assertEquals(2, baseClass.getMethod("value").invoke(overridingObject));
        // value() on t.Overriding returns super.value() + 1 = 1 + 1 = 2; only the subclass's own
        // calls becomes 1, the base's stays 0.
        assertEquals(1, field(overridingObject, overridingObject.getClass(), "calls"));
        assertEquals(0, field(overridingObject, baseClass, "calls"));
        // $.METHOD of an inherited method calls super.
        assertEquals(1, baseClass.getMethod("value").invoke(inheritingObject));
        // t.Inheriting declares no value(), yet it got its own calls field and wrapper, which
        // counted the call.
        assertEquals(1, field(inheritingObject, inheritingObject.getClass(), "calls"));
        assertEquals(0, field(inheritingObject, baseClass, "calls"));
    }

    @Test
    public void interfaceDirectiveAppliesOnlyToDirectImplementations() throws Exception {
        CtClass marker = pool.makeInterface("t.Marker");
        CtClass direct = makeClass("t.Direct", null);
        direct.addInterface(marker);
        CtClass indirect = makeClass("t.Indirect", direct);

        assertEquals(1, swazzler.getInterfaceDirectives(direct).size());
        // t.Indirect implements t.Marker only through t.Direct, so it gets no interface directive.
        assertTrue(swazzler.getInterfaceDirectives(indirect).isEmpty());
    }

    @Test
    public void unknownMacroThrows() throws Exception {
        CtClass bad = makeClass("t.Bad", null, "public int value() { return 1; }");
        swazzler.onPreSwazzleClass(bad);

        // The undefined macro fails when the directive is applied, not when the manifest is read
        // or the directive looked up.
        assertThrows(SwazzlerException.class, () -> swazzler.swazzleClass(bad, swazzler.getClassDirectives(bad).get(0)));
    }

    @Test
    public void fieldInitAndConstructorDirectivesChangeConstruction() throws Exception {
        CtClass ctor = makeClass("t.Ctor", null);
        ctor.addField(javassist.CtField.make("public int n;", ctor));
        ctor.addConstructor(CtNewConstructor.make("public Ctor(int n) { this.n = n; }", ctor));
        swazzle(ctor);

        Class<?> clazz = new Loader(pool).loadClass("t.Ctor");
        Object plain = clazz.newInstance();
        Object withN = clazz.getConstructor(int.class).newInstance(2);
        assertEquals("init", field(plain, clazz, "tag"));
        assertEquals("init", field(withN, clazz, "tag"));
        // new Ctor(2) sets n = 2, then the (I)V postBody makes it 2 * 10 = 20; both objects get
        // tag "init" from init.postBody.
        assertEquals(20, field(withN, clazz, "n"));
    }
}
