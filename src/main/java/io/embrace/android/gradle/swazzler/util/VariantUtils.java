package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import org.apache.commons.lang3.Validate;

/**
 * Variant helpers.
 */
public final class VariantUtils {

    private VariantUtils() { }

    /**
     * Gets the app id that applies to a variant.
     *
     * @param extension The Swazzler extension.
     * @param variant   The variant, or null for the whole build.
     * @return The extension's app id, or null when it isn't set.
     */
    public static String getAppIdForVariant(SwazzlerExtension extension, BaseVariant variant) {
        Validate.notNull(extension, "Swazzler extension is null.");
        return extension.getAppId().getOrNull();
    }
}
