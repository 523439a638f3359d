package io.embrace.android.gradle.swazzler.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Hash helpers.
 */
public final class HashUtils {

    private HashUtils() { }

    /**
     * Generates the CRC32 hash of a string's UTF-8 bytes.
     *
     * @param value Input string.
     * @return The hash.
     */
    public static long generateCrc32Hash(String value) {
        CRC32 crc32 = new CRC32();
        crc32.update(value.getBytes(StandardCharsets.UTF_8));
        return crc32.getValue();
    }
}
