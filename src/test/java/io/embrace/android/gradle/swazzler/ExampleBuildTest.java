/*
 * Runs whole Gradle builds of the example project against a local HTTPS service and checks what
 * the plugin leaves behind. buildExample starts the service on a free port, keeps collecting its
 * output in stubOutput, then copies example/ and runs assembleRelease once; most tests read that
 * shared project, APK and output. Other tests make their own copy under a new name, edit its
 * build.gradle and run gradle with the exit code they expect. Every gradle run gets system
 * properties that send uploads and Sentry events to the service and trust its key store.
 */
package io.embrace.android.gradle.swazzler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Debian's gradle on copies of example/, with the plugin from the local Maven repository and
 * the service stub of stubs/ on a free port.
 */
public class ExampleBuildTest {

    /**
     * The only token the service accepts; onlyARefusedTokenFailsTheUpload swaps this text out of
     * the copied build script, so the example's script has to hold it.
     */
    private static final String TOKEN = "token-0123456789";

    /**
     * The working directory, taken as the repository root; example/ and stubs/ are resolved from
     * it, so the tests must run from there.
     */
    private static final Path REPO = Paths.get("").toAbsolutePath();

    /**
     * A StringBuffer because the daemon reader thread appends while tests read.
     */
    private static final StringBuffer stubOutput = new StringBuffer();

    private static Path work;

    private static Path stubData;

    private static Process stub;

    private static int port;

    private static Path app;

    private static String buildOutput;

    @BeforeClass
    public static void buildExample() throws Exception {
        work = Files.createTempDirectory("swazzler-example");
        stubData = work.resolve("stub");
        // Port 0 lets the OS pick a free port; the socket is closed at once so the service can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starting java on a .java file runs it as a single-file source program; stderr is merged
        // so one reader sees everything.
        stub = new ProcessBuilder("java", REPO.resolve("stubs/ServiceStub.java").toString(), String.valueOf(port), TOKEN,
                stubData.toString()).redirectErrorStream(true).start();
        BufferedReader stubReader = new BufferedReader(new InputStreamReader(stub.getInputStream(), UTF_8));
        // Blocks until the service says it is listening, so no build starts too early; the
        // listening line itself is not stored.
        for (String line = stubReader.readLine(); !line.contains("listening"); line = stubReader.readLine()) {
            stubOutput.append(line).append('\n');
        }
        // Drains the rest of the service output so its pipe never fills; as a daemon the thread
        // doesn't keep the JVM alive.
        Thread reader = new Thread(() -> stubReader.lines().forEach(line -> stubOutput.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();

        app = copyExample("app", script -> script);
        buildOutput = gradle(app, 0, "assembleRelease");
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Copies example/ to work/<name> without build outputs, the .gradle cache and
     * local.properties, then edits build.gradle and writes local.properties. Files.walk yields
     * each directory before its contents, and the root (empty relative path) creates target.
     * Files.copy fails on an existing target, so each call needs an unused name.
     */
    private static Path copyExample(String name, UnaryOperator<String> editBuildScript) throws Exception {
        Path source = REPO.resolve("example");
        Path target = work.resolve(name);
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path relative = source.relativize(path);
                // Path.startsWith compares whole name elements, so build/outputs is skipped but a
                // sibling such as buildSrc is copied.
                if (!relative.startsWith("build") && !relative.startsWith(".gradle") && !relative.startsWith("local.properties")) {
                    Files.copy(path, target.resolve(relative.toString()));
                }
            }
        }
        write(target.resolve("build.gradle"), editBuildScript.apply(read(target.resolve("build.gradle"))));
        String sdk = System.getenv("ANDROID_HOME") != null ? System.getenv("ANDROID_HOME") : REPO.resolve("stubs/android-sdk").toString();
        write(target.resolve("local.properties"), "sdk.dir=" + sdk + "\n");
        return target;
    }

    private static String gradle(Path project, int expectedExitCode, String... arguments) throws Exception {
        // The DSN's project id 1 makes Sentry events go to /api/1/envelope/, which the service's
        // /api/ context takes; test arguments come after these defaults, so a -D option can be
        // repeated after them.
        List<String> command = new ArrayList<>(Arrays.asList("gradle", "--console=plain", "--stacktrace", "-p", project.toString(),
                "-Dembrace.services.symbol-store.host=localhost:" + port,
                "-Dembrace.services.sentry.dsn=https://key@localhost:" + port + "/1",
                "-Djavax.net.ssl.trustStore=" + stubData.resolve("stub.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // The output is read to its end before waitFor so the build can't stall on a full pipe;
        // the whole log is the failure message.
        new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines().forEach(line -> output.append(line).append('\n'));
        assertEquals(output.toString(), expectedExitCode, process.waitFor());
        return output.toString();
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), UTF_8);
    }

    private static void write(Path path, String text) throws Exception {
        Files.write(path, text.getBytes(UTF_8));
    }

    private static JSONObject buildInfoFromApk() throws Exception {
        try (ZipFile apk = new ZipFile(app.resolve("build/outputs/apk/example-release-unsigned.apk").toFile())) {
            return (JSONObject) JSONValue.parse(new InputStreamReader(apk.getInputStream(apk.getEntry("assets/build-info.json")), UTF_8));
        }
    }

    @Test
    public void pluginRegistersVariantTasks() {
        for (String task : new String[] {"resourceInjectionRelease", "proguardRulesInjectionRelease", "proguardArtifactUploadRelease"}) {
            // The trailing newline makes a longer task name with the same prefix not count.
            assertTrue(task, buildOutput.contains(":" + task + "\n"));
        }
    }

    @Test
    public void transformSwazzlesOkHttpClientBuilder() throws Exception {
        // Without the system class path the pool sees only the transform's output jars, so
        // OkHttpClient$Builder must come from the swazzled jar.
        ClassPool pool = new ClassPool(false);
        try (Stream<Path> paths = Files.walk(app.resolve("build/intermediates/transforms/swazzle/release"))) {
            for (Path jar : (Iterable<Path>) paths.filter(path -> path.toString().endsWith(".jar"))::iterator) {
                pool.appendClassPath(jar.toString());
            }
        }
        CtClass builder = pool.get("okhttp3.OkHttpClient$Builder");
        List<String> calls = new ArrayList<>();
        builder.getDeclaredMethod("build").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) {
                calls.add(call.getClassName() + "." + call.getMethodName());
            }
        });

        assertNotNull(builder.getDeclaredMethod("build$embraceSwazzled0"));
        assertTrue(calls.toString(), calls.contains("io.embrace.android.sdk.okhttp3.OkHttp3Callbacks.onBuild"));
        assertTrue(calls.toString(), calls.contains("okhttp3.OkHttpClient$Builder.build$embraceSwazzled0"));
    }

    @Test
    public void sdkModulesAreAddedWhereTheAppNeedsThem() throws Exception {
        String all = gradle(app, 0, "dependencies", "--configuration", "_releaseApk");
        assertTrue(all, all.contains("io.embrace:sdk-core:1.0.0") && all.contains("io.embrace:sdk-okhttp3:1.0.0")
                && all.contains("io.embrace:sdk-volley:1.0.0"));

        Path noOkHttp = copyExample("no-okhttp", script -> script.replaceAll("compile 'com.squareup.okhttp3:.*'", ""));
        String withoutOkHttp = gradle(noOkHttp, 0, "dependencies", "--configuration", "_releaseApk");
        assertTrue(withoutOkHttp, withoutOkHttp.contains("io.embrace:sdk-core:1.0.0"));
        assertFalse(withoutOkHttp, withoutOkHttp.contains("sdk-okhttp3"));
    }

    @Test
    public void buildInfoIsPackagedWithConfiguredValues() throws Exception {
        JSONObject buildInfo = buildInfoFromApk();

        assertEquals("abc12", buildInfo.get("app-id"));
        // json-simple parses objects into maps and arrays into lists, so key order doesn't matter
        // and numbers are Long on both sides.
        assertEquals(JSONValue.parse("{\"default-capture-limit\":3,\"domains\":[{\"domain-name\":\"a.example\",\"domain-limit\":150},"
                + "{\"domain-name\":\"b.example\",\"domain-limit\":3}]}"), buildInfo.get("network-config"));
    }

    @Test
    public void proguardRulesKeepTheCallbackClasses() throws Exception {
        String rules = read(app.resolve("build/intermediates/proguard-rules/release/aapt_rules.txt"));
        assertTrue(rules.contains(FileUtils.readFileFromResources("/config/proguard/proguard-rules.pro")));
        try (ZipFile shrunk = new ZipFile(app.resolve("build/intermediates/transforms/proguard/release/jars/3/1f/main.jar").toFile())) {
            assertNotNull(shrunk.getEntry("io/embrace/android/sdk/okhttp3/OkHttp3Callbacks.class"));
        }
    }

    @Test
    public void mappingIsUploadedWithTheBuildId() throws Exception {
        // The service stores uploads under stubData/<app id>/<build id>/mapping.txt, so the build
        // id from the APK ties the upload to the packaged build.
        Path uploaded = stubData.resolve("abc12").resolve((String) buildInfoFromApk().get("build-id")).resolve("mapping.txt");
        assertEquals(read(app.resolve("build/outputs/mapping/release/mapping.txt")), read(uploaded));
    }

    @Test
    public void missingAppIdFailsTheBuildAndIsReportedToSentry() throws Exception {
        // Output length before this build, so only lines printed during it are checked.
        int mark = stubOutput.length();
        String output = gradle(copyExample("no-app-id", script -> script.replaceAll("appId = .*", "")), 1, "help");
        assertTrue(output, output.contains(PluginErrorMessages.getNotSetAppIdError()));

        // The service output arrives through the reader thread, so this polls up to 50 × 100 ms =
        // 5 s for a first complete line.
        for (int i = 0; i < 50 && !stubOutput.substring(mark).contains("\n"); i++) {
            Thread.sleep(100);
        }
        String[] events = stubOutput.substring(mark).split("\n");
        assertEquals(1, events.length);
        assertTrue(events[0], events[0].startsWith("Received Sentry event") && events[0].contains(PluginErrorMessages.getNotSetAppIdError())
                && events[0].contains("\"gradle-version\":\"4.4.1\""));
    }

    @Test
    public void missingApiTokenFailsTheBuild() throws Exception {
        String output = gradle(copyExample("no-api-token", script -> script.replaceAll("apiToken = .*", "")), 1, "help");
        assertTrue(output, output.contains(PluginErrorMessages.getNotSetApiTokenError()));
    }

    @Test
    public void networkConfigRules() throws Exception {
        Path project = copyExample("network", script -> script);
        Path buildScript = project.resolve("build.gradle");
        String original = read(buildScript);

        write(buildScript, original.replace("limit = 150", "limit = -1"));
        String negativeLimit = gradle(project, 1, "assembleRelease");
        assertTrue(negativeLimit, negativeLimit.contains("Domains limit have to be a positive integer value or 0."));

        write(buildScript, original.replace("domain = 'a.example'", ""));
        String noName = gradle(project, 1, "assembleRelease");
        assertTrue(noName, noName.contains("Domains name can't be null."));

        // (?s) lets . match newlines and the lazy .*? stops at the first line of four spaces and a
        // brace, removing the whole network block; without it network-config must be an empty
        // object.
        write(buildScript, original.replaceAll("(?s)    network \\{.*?\\n    \\}\\n", ""));
        gradle(project, 0, "assembleRelease");
        JSONObject buildInfo = (JSONObject) JSONValue.parse(read(project.resolve("build/intermediates/assets/release/build-info.json")));
        assertEquals(new JSONObject(), buildInfo.get("network-config"));
    }

    @Test
    public void onlyARefusedTokenFailsTheUpload() throws Exception {
        Path project = copyExample("wrong-token", script -> script.replace(TOKEN, "wrong-token"));
        String refused = gradle(project, 1, "assembleRelease");
        assertTrue(refused, refused.contains(PluginErrorMessages.getInvalidApiTokenError("abc12", "wrong-token")));

        // With a path after the host the upload reaches a path the service answers with 404; the
        // build still exits 0 and only logs the code.
        String notFound = gradle(project, 0, "assembleRelease", "-Dembrace.services.symbol-store.host=localhost:" + port + "/missing");
        assertTrue(notFound, notFound.contains("did not return a successful response code: 404"));
    }

    @Test
    public void releaseWithoutProguardBuildsWithoutRulesOrUpload() throws Exception {
        String output = gradle(copyExample("no-minify", script -> script.replace("minifyEnabled true", "minifyEnabled false")), 0, "assembleRelease");
        assertFalse(output, output.contains(":proguardRulesInjectionRelease"));
        assertFalse(output, output.contains(":proguardArtifactUploadRelease"));
        assertTrue(output, output.contains(":packageRelease"));
    }
}
