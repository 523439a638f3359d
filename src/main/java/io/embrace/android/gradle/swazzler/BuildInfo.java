package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Information about the build of one variant. Each instance gets a new unique build id.
 */
public final class BuildInfo {

    private final BaseVariant variant;

    private final String buildId;

    public BuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        this.variant = variant;
        this.buildId = UUID.randomUUID().toString();
    }

    /**
     * Gets the build variant.
     *
     * @return The build variant.
     */
    public BaseVariant getVariant() {
        return variant;
    }

    /**
     * Gets the build id.
     *
     * @return The build id.
     */
    public String getBuildId() {
        return buildId;
    }

    @Override
    public String toString() {
        return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
    }
}
