package io.embrace.android.gradle.swazzler.plugin;

/**
 * Messages that tell the user which value of the {@code embrace { }} block to set or fix.
 */
public final class PluginErrorMessages {

    private PluginErrorMessages() { }

    public static String getNotSetAppIdError() {
        return "Embrace app id is not set. Set it in your build.gradle: embrace { appId = '<your app id>' }.";
    }

    public static String getNotSetApiTokenError() {
        return "Embrace API token is not set. Set it in your build.gradle: embrace { apiToken = '<your API token>' }.";
    }

    public static String getInvalidApiTokenError(String appId, String apiToken) {
        return String.format("The Embrace API token '%s' was refused for app id '%s'. Check the apiToken of the embrace { } block in your build.gradle.", apiToken, appId);
    }
}
