package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Encapsulates the process of transforming classes against a set of prescribed swazzle directives.
 */
public final class Swazzler {

    final Context context;

    final SwazzleManifest manifest;

    final ClassPool classPool;

    final Map<String, ClassDirective> classDirectives;

    final Map<String, InterfaceDirective> interfaceDirectives;

    final String methodSuffix;

    /**
     * Matches "$." followed by zero or more uppercase letters. For example, "$.METHOD" gives macro
     * "METHOD", while "$." alone gives an empty macro, which swazzleMethod rejects as unknown.
     */
    static final Pattern SWAZZLE_METHOD_BODY_PATTERN = Pattern.compile("\\$\\.(?<macro>[A-Z]*)");
    static final String PATTERN_GROUP_MACRO = "macro";
    /**
     * Each swazzled class gets its own override. A virtual call therefore returns the id of the
     * most derived swazzled class of the object, and the qualified field binds each override to
     * its declaring class.
     */
    static final String METHOD_DEF_GET_CLASS_ID = "public long $_getClassId(){ return %s.$_classId; }";
    /**
     * Both checks compare the runtime id with the static id of the class that holds the wrapper.
     * When they differ, the object belongs to a swazzled subclass. The wrapper then skips its own
     * code and passes all arguments ($$) straight to the target, so the injected code runs once
     * when a subclass wrapper reaches this one through super. The void form returns without a
     * value.
     */
    static final String RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { return %s($$); } }";
    static final String NO_RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { %s($$); return; } }";

    /**
     * Initializes the swazzler.
     *
     * @param context   Gradle context.
     * @param manifest  Swazzle manifest.
     * @param classPool Javassist class pool.
     */
    public Swazzler(Context context,
                    SwazzleManifest manifest,
                    ClassPool classPool) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(manifest, "Swazzle manifest is null.");
        Validate.notNull(classPool, "Class pool is null.");

        this.context = context;
        this.manifest = manifest;
        this.classPool = classPool;
        this.classDirectives = this.manifest.getClasses();
        this.interfaceDirectives = this.manifest.getInterfaces();
        this.methodSuffix = this.manifest.getMethodSuffix();
    }

    /**
     * Get the class directives which apply to the input class and its superclasses.
     *
     * @param clazz Input class.
     * @return List of classDirectives.
     * @throws Exception
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        // Walks from the class up to the top of its hierarchy. Stack iterates in push order, so
        // the list starts with the class's own directive and ends with its furthest ancestor's. It
        // is empty when none match, and getSuperclass throws if an ancestor is not in the class
        // pool.
        Stack<ClassDirective> directives = new Stack<>();
        do {
            ClassDirective directive = classDirectives.get(clazz.getName());
            if (directive != null) {
                directives.push(directive);
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        return directives;
    }

    /**
     * Get the interface directives which apply to the input class.
     *
     * @param clazz Input class.
     * @return List of interface directives.
     * @throws Exception
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        List<InterfaceDirective> directives = new ArrayList<>();

        // Only interfaces the class declares directly are checked. Those inherited through
        // superclasses or superinterfaces are not.
        for (CtClass iface : clazz.getInterfaces()) {
            InterfaceDirective directive = interfaceDirectives.get(iface.getName());
            if (directive != null) {
                directives.add(directive);
            }
        }

        return directives;
    }

    /**
     * Swazzle the input class with respect to the input directive.
     *
     * @param clazz     Input class.
     * @param directive Input directive.
     */
    public void swazzleClass(CtClass clazz, ObjectTypeDirective directive) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        if (directive == null) {
            throw new IllegalArgumentException("Directive is null.");
        }

        // Fields go first because init, constructor and method code is compiled against the class
        // and may refer to them. Init code enters every constructor before constructor directives
        // target single ones, and methods come last.
        InitDirective initDirective = directive.getInit();

        // Add new fields.
        for (FieldDirective fieldDirective : directive.getFields().values()) {
            swazzleField(clazz, fieldDirective);
        }

        // Set up the init callbacks.
        if (initDirective != null) {
            swazzleInit(clazz, initDirective);
        }

        // Modify constructors in place.
        for (ConstructorDirective constructorDirective : directive.getConstructors().values()) {
            swazzleConstructor(clazz, constructorDirective);
        }

        // Add new and override existing methods.
        for (MethodDirective methodDirective : directive.getMethods().values()) {
            swazzleMethod(clazz, methodDirective);
        }
    }

    /**
     * Adds a new field to the class.
     *
     * @param clazz     Input class.
     * @param directive Field directive.
     * @throws Exception
     */
    void swazzleField(CtClass clazz, FieldDirective directive) throws Exception {
        clazz.addField(new CtField(classPool.get(directive.getType()), directive.getName(), clazz));
    }

    /**
     * Adds the init block to a class.
     *
     * @param clazz     Input class.
     * @param directive Init directive.
     * @throws Exception
     */
    void swazzleInit(CtClass clazz, InitDirective directive) throws Exception {
        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();
        // insertBefore runs ahead of the super() or this() call, where instance fields and methods
        // may not be used. insertBeforeBody runs right after that call, and insertAfter runs at
        // each normal return. Blank strings are skipped.
        for (CtConstructor constructor : clazz.getConstructors()) {
            if (!StringUtils.isBlank(preSuper)) {
                constructor.insertBefore(preSuper);
            }

            if (!StringUtils.isBlank(postSuper)) {
                constructor.insertBeforeBody(postSuper);
            }

            if (!StringUtils.isBlank(postBody)) {
                constructor.insertAfter(postBody);
            }
        }
    }

    /**
     * Transforms a constructor.
     *
     * @param clazz     Input class.
     * @param directive Constructor directive.
     */
    void swazzleConstructor(CtClass clazz, ConstructorDirective directive) throws Exception {
        // The signature is a JVM descriptor, e.g. "(ILjava/lang/String;)V" for (int, String).
        // Javassist throws when no constructor matches.
        CtConstructor constructor = clazz.getConstructor(directive.getSignature());

        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();
        String body = directive.getBody();

        if (!StringUtils.isBlank(preSuper)) {
            constructor.insertBefore(preSuper);
        }

        if (!StringUtils.isBlank(postSuper)) {
            constructor.insertBeforeBody(postSuper);
        }

        if (!StringUtils.isBlank(postBody)) {
            constructor.insertAfter(postBody);
        }

        // Applied last, so a body replaces everything the constructor holds at this point.
        if (!StringUtils.isBlank(body)) {
            constructor.setBody(CtNewConstructor.make(body, clazz), null);
        }
    }

    /**
     * Adds a method or overrides an existing one.
     *
     * @param clazz     Input class.
     * @param directive Method directive.
     * @throws Exception
     */
    void swazzleMethod(CtClass clazz, MethodDirective directive) throws Exception {
        String methodName;
        // A null result means the class does not declare the method itself. $.METHOD then resolves
        // to super.<name>, which needs the method in a superclass.
        CtMethod method = JavassistUtils.findDeclaredMethod(clazz, directive.getName(), directive.getSignature());

        // This method overrides a declared one.
        if (method != null) {
            // Create new original method override.
            methodName = getNextSwazzledMethodName(clazz, method.getName());
            // The original keeps its code under a fresh private name. This lets the wrapper added
            // below take the original name and signature, and leaves only the wrapper callable or
            // overridable from outside.
            method.setName(methodName);
            method.setModifiers(Modifier.setPrivate(method.getModifiers()));
        } else {
            // This method is inherited.
            methodName = "super." + directive.getName();
        }

        StringBuffer buffer = new StringBuffer();
        Matcher matcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(directive.getBody());

        // Create the new overriding method, replacing macros target method.
        while (matcher.find()) {
            String macro = matcher.group(PATTERN_GROUP_MACRO);
            if (macro == null) {
                throw new SwazzlerException(String.format("Null macro is method swazzle directive definition {class=%s, method=%s}.", clazz.getName(), directive.getName()));
            }

            switch (macro) {
                case "METHOD":
                    // quoteReplacement keeps "$" or "\" in the name literal, so they are not read
                    // as group references.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(methodName));
                    break;
                default:
                    throw new SwazzlerException(String.format("Unknown macro in method swazzle directive definition {macro=%s, class=%s, method=%s}.", macro, clazz.getName(), directive.getName()));
            }
        }

        // Copies the text after the last macro, so a body without macros passes through unchanged.
        matcher.appendTail(buffer);
        CtMethod swazzledMethod = CtNewMethod.make(buffer.toString(), clazz);
        // Needs $_classId and $_getClassId from onPreSwazzleClass, or compiling the check fails.
        // For a void method foo renamed to foo<suffix>0, the check reads { if ($_getClassId() !=
        // $_classId) { foo<suffix>0($$); return; } }.
        swazzledMethod.insertBefore(getSwazzleInjectCheck(swazzledMethod.getReturnType(), methodName));
        clazz.addMethod(swazzledMethod);
    }

    /**
     * Callback triggered before class swazzling begins.
     *
     * @param clazz Input class.
     */
    public void onPreSwazzleClass(CtClass clazz) throws Exception {
        // Must run before any swazzleMethod on the class. The id is the CRC32 of the class name,
        // so the same name always yields the same id.
        CtField classIdField = new CtField(classPool.get("long"), "$_classId", clazz);
        classIdField.setModifiers(Modifier.STATIC);
        clazz.addField(classIdField, CtField.Initializer.constant(HashUtils.generateCrc32Hash(clazz.getName())));
        clazz.addMethod(CtNewMethod.make(String.format(METHOD_DEF_GET_CLASS_ID, clazz.getName()), clazz));
    }

    /**
     * Obtain the swazzle inject check appropriate to the return type.
     *
     * @param returnType execution return type.
     * @param methodName name of the swazzled method to invoke.
     * @return Swazzle inject check content.
     */
    private String getSwazzleInjectCheck(CtClass returnType, String methodName) {
        return String.format(returnType.equals(CtPrimitiveType.voidType)
                        ? NO_RETURN_SWAZZLE_INJECT_CHECK
                        : RETURN_SWAZZLE_INJECT_CHECK,
                methodName);
    }

    /**
     * Get a unique name for the next swazzled version of a method member.
     *
     * @param clazz      Current clazz.
     * @param methodName Name of the method.
     * @return New name.
     */
    private String getNextSwazzledMethodName(CtClass clazz, String methodName) {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("Input method Name is null or empty.");
        }

        // Counts declared methods whose names start with the name plus the suffix, and uses that
        // count as the next index. With foo<suffix>0 and foo<suffix>1 present, the result is
        // foo<suffix>2, so overloads sharing a name get distinct indexes.
        long methodIndex = Arrays.stream(clazz.getDeclaredMethods())
                .filter(declaredMethod -> declaredMethod.getName().startsWith(String.format("%s%s", methodName, methodSuffix)))
                .count();

        return String.format("%s%s%d", methodName, methodSuffix, methodIndex);
    }
}
