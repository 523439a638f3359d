package io.embrace.android.gradle.swazzler.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() { }

    /**
     * Reads a classpath resource of the plugin as text.
     *
     * @param path Absolute resource path, e.g. /config/default.yaml.
     * @return The resource's text.
     * @throws IOException when the resource is missing or can't be read.
     */
    public static String readFileFromResources(String path) throws IOException {
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(readBytes(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a stream to its end.
     *
     * @param in Input stream.
     * @return The bytes read.
     * @throws IOException when the stream can't be read.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Gets the file at a path.
     *
     * @param path File path.
     * @return The file, or null when no file is there.
     */
    public static File getFileAtPath(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
