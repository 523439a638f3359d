/*
 * Runs as a non-incremental Android transform over the classes of the project, its subprojects and
 * its external libraries. Each run clears earlier output, builds a Javassist class pool from the
 * Android boot classpath plus all inputs, and loads the bundled swazzle manifest into a Swazzler.
 * Every directory and jar input is then copied entry by entry to its own output location; class
 * files with matching class or interface directives are edited and rewritten, and all other files
 * pass through unchanged. Any failure is reported to Sentry and rethrown as a SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * Swazzles the app's classes and those of its libraries after the bundled swazzle manifest,
 * before they are dexed (and shrunk by ProGuard). Every class, changed or not, goes to the output.
 */
public final class SwazzleTransform extends Transform {
    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    /** Path to the swazzle manifest. */
    private static final String SWAZZLE_MANIFEST_FILE = "/config/swazzle-manifest.yaml";

    private static final String CLASS_FILE_EXTENSION = ".class";

    private final Context context;

    private final BaseExtension androidExtension;

    public SwazzleTransform(Context context, BaseExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // The manifest's targets live in the app's libraries.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    /**
     * Each run receives every input again, so transform begins by deleting all earlier output.
     */
    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        try {
            TransformOutputProvider outputProvider = invocation.getOutputProvider();
            outputProvider.deleteAll();

            // Only the inputs and the Android boot classpath, not the JVM that runs Gradle.
            ClassPool classPool = new ClassPool(false);
            // Boot classpath entries are appended first; Javassist searches paths in append order,
            // so a name found there wins over a same-named input class.
            for (File file : androidExtension.getBootClasspath()) {
                classPool.appendClassPath(file.getAbsolutePath());
            }
            // Every input is on the pool before any entry is edited, so a class's supertypes in
            // other inputs can be looked up while matching directives.
            for (TransformInput input : invocation.getInputs()) {
                for (QualifiedContent content : contents(input)) {
                    classPool.appendClassPath(content.getFile().getAbsolutePath());
                }
            }
            // The manifest is read from the plugin's resources on each run; fromYaml throws when
            // it has no method suffix, failing the transform before any class is written.
            Swazzler swazzler = new Swazzler(context,
                    SwazzleManifest.fromYaml(FileUtils.readFileFromResources(SWAZZLE_MANIFEST_FILE)),
                    classPool);

            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                    // Each input gets its own location from its name, content types, scopes and
                    // format, so directories stay directories and jars stay jars.
                    File outputDir = outputProvider.getContentLocation(directoryInput.getName(),
                            directoryInput.getContentTypes(), directoryInput.getScopes(), Format.DIRECTORY);
                    transformDirectory(swazzler, classPool, directoryInput.getFile().toPath(), outputDir.toPath());
                }
                for (JarInput jarInput : input.getJarInputs()) {
                    File outputJar = outputProvider.getContentLocation(jarInput.getName(),
                            jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
                    transformJar(swazzler, classPool, jarInput.getFile(), outputJar);
                }
            }
        } catch (Exception ex) {
            // IOException and every other failure, the swazzler's included, end up in this
            // unchecked exception, which is reported through Sentry and then rethrown.
            SwazzlerException exception = new SwazzlerException("An exception was thrown while swazzling classes.", ex);
            Sentry.newInstance(context).sendException(exception);
            throw exception;
        }
    }

    private static List<QualifiedContent> contents(TransformInput input) {
        // Directory inputs are listed before jar inputs, which sets their order in the class
        // pool's search path.
        List<QualifiedContent> contents = new ArrayList<>(input.getDirectoryInputs());
        contents.addAll(input.getJarInputs());
        return contents;
    }

    private void transformDirectory(Swazzler swazzler, ClassPool classPool, Path inputDir, Path outputDir) throws Exception {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(inputDir)) {
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Relative path with '/' separators, e.g. com\a\B.class on Windows becomes
            // com/a/B.class, so the class and META-INF checks see jar-style names.
            String entryName = inputDir.relativize(file).toString().replace(File.separatorChar, '/');
            Path outputFile = outputDir.resolve(entryName);
            Files.createDirectories(outputFile.getParent());
            // Every regular file is written, class or not; transformEntry hands back non-class
            // bytes unchanged.
            Files.write(outputFile, transformEntry(swazzler, classPool, entryName, Files.readAllBytes(file)));
        }
    }

    private void transformJar(Swazzler swazzler, ClassPool classPool, File inputJar, File outputJar) throws Exception {
        outputJar.getParentFile().mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(inputJar));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputJar))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Directory entries are dropped, and each file entry is recreated from its name
                // alone, so the original entry's timestamp and other attributes are not carried
                // over.
                if (!entry.isDirectory()) {
                    byte[] bytes = transformEntry(swazzler, classPool, entry.getName(), FileUtils.readBytes(in));
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(bytes);
                    out.closeEntry();
                }
            }
        }
    }

    /**
     * Swazzles a class file with every directive that applies to it.
     *
     * @return The swazzled class, or the input bytes when no directive applies.
     */
    private byte[] transformEntry(Swazzler swazzler, ClassPool classPool, String entryName, byte[] bytes) throws Exception {
        // E.g. com/a/B.class goes on, while README.txt or META-INF/versions/9/module-info.class
        // comes back unchanged.
        if (!entryName.endsWith(CLASS_FILE_EXTENSION) || entryName.startsWith("META-INF/")) {
            return bytes;
        }

        // Parses the bytes into a CtClass that is edited in memory and serialized at the end.
        CtClass clazz = classPool.makeClass(new ByteArrayInputStream(bytes));
        List<ObjectTypeDirective> directives = new ArrayList<>();
        try {
            // Class directives are gathered before interface directives and are applied in that
            // order below.
            directives.addAll(swazzler.getClassDirectives(clazz));
            directives.addAll(swazzler.getInterfaceDirectives(clazz));
        } catch (NotFoundException ex) {
            // A superclass or interface that is in no input (an optional library's) can't carry a
            // directive that applies here.
            logger.info(String.format("Skipping class with a missing supertype {class=%s, missing=%s}.", clazz.getName(), ex.getMessage()));
            return bytes;
        }
        // With no directive the original bytes are returned untouched rather than re-serialized.
        if (directives.isEmpty()) {
            return bytes;
        }

        // Called once per class, before the first directive, and only for classes that get at
        // least one.
        swazzler.onPreSwazzleClass(clazz);
        for (ObjectTypeDirective directive : directives) {
            swazzler.swazzleClass(clazz, directive);
        }
        logger.info("Swazzled class: " + clazz.getName());
        // toBytecode serializes all the edits; Javassist freezes the CtClass afterwards, so it
        // cannot be changed again.
        return clazz.toBytecode();
    }
}
