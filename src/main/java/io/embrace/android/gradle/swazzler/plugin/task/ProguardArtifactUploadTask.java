/*
 * Uploads a variant's Proguard mapping.txt to the symbol-store service as a multipart form POST.
 * GradleTask.init calls onInit first, which resolves the upload URL from the config store, the
 * variant's app ID, the API token and the build ID into fields, and rejects a blank app ID, token
 * or build ID with TaskException. onRun later reads those fields: it locates the mapping file
 * under the build directory, skips with an info log when FileUtils returns no file, and otherwise
 * posts it. A 403 response becomes an error, while other unsuccessful codes only log a warning.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * The task that uploads the Proguard mapping file of a variant to the Embrace symbol store.
 * (The Gradle task for it is {@code proguardArtifactUpload<BuildVariant>}.)
 */
public class ProguardArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

  /**
   * Base task name; GradleTask.createTask appends the capitalized variant name, so variant
   * "release" gives "proguardArtifactUploadRelease".
   */
  public static final String NAME = "proguardArtifactUpload";
  private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";

  /**
   * Form field names of the multipart body; renaming one changes what the symbol store receives.
   */
  private static final String KEY_APP_ID = "app";
  private static final String KEY_API_TOKEN = "token";
  private static final String KEY_BUILD_ID = "id";
  private static final String KEY_MAPPING_FILE = "file";

  private static final Logger logger = Logger.newLogger(ProguardArtifactUploadTask.class);
  /**
   * Filled in onInit and read by onRun and uploadMappingFile, so the task must be created through
   * init before it runs.
   */
  private String urlSymbolUpload;
  private String appId;
  private String apiToken;
  private String buildId;

  @Override
  public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {

    String errorMsg = null;
    SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

    // The host comes from the config store path embrace/services/symbol-store/host; a lookup or
    // cast failure here is wrapped in TaskException by GradleTask.init.
    urlSymbolUpload = String.format("https://%s/v2/store/proguard", (String) context.getConfigStore().get("embrace", "services", "symbol-store", "host"));
    appId = VariantUtils.getAppIdForVariant(swazzlerExtension, variant);
    // getOrNull yields null when apiToken was never set, which the blank check below catches.
    apiToken = swazzlerExtension.getApiToken().getOrNull();
    buildId = context.getBuildInfo(variant).getBuildId();

    // Checks run in order app ID, token, build ID, and only the first blank one is reported; a
    // blank build ID throws at once without being logged.
    if (StringUtils.isBlank(appId)) {

      errorMsg = PluginErrorMessages.getNotSetAppIdError();
    } else if (StringUtils.isBlank(apiToken)) {

      errorMsg = PluginErrorMessages.getNotSetApiTokenError();
    } else if (StringUtils.isBlank(buildId)) {

      throw new TaskException("Build ID is null or blank.");
    }

    if (errorMsg != null) {

      logger.error(errorMsg);
      throw new TaskException(errorMsg);
    }
  }

  @Override
  public void onRun() {
    try {

      logger.info(String.format("Starting Proguard artifact upload task {app-id=%s, build-id=%s}.", appId, buildId));

      // With flavor "free" and build type "release" this is
      // <buildDir>/outputs/mapping/free/release/mapping.txt.
      String mappingFilePath = String.format("%s/%s", getProguardFilesPath(), FILE_NAME_MAPPING_TXT);
      File mappingFile = FileUtils.getFileAtPath(mappingFilePath);

      // A missing mapping file is not a failure; the task ends normally.
      if (mappingFile == null) {

        logger.info(String.format("Proguard symbol mapping file could not be found at path: %s. Skipping artifact upload.", mappingFilePath));
      } else {

        uploadMappingFile(mappingFile);
        logger.info("Proguard symbol mapping file was successfully uploaded.");
      }

    } catch (Exception e) {

      // Every failure, including TaskException from a 403, is rewrapped here; GradleTask.run then
      // reports it to Sentry and rethrows.
      throw new TaskException("Failed uploading mapping artifact.", e);
    }
  }

  private void uploadMappingFile(File file) throws IOException {

    if (file == null) {

      throw new IllegalArgumentException("File cannot be null.");
    }

    // The file part is always named mapping.txt and sent as plain text, whatever the local file's
    // name.
    RequestBody requestBody = new MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart(KEY_APP_ID, appId)
      .addFormDataPart(KEY_API_TOKEN, apiToken)
      .addFormDataPart(KEY_BUILD_ID, buildId)
      .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
      .build();

    Request request = new Request.Builder()
      .url(urlSymbolUpload)
      .post(requestBody)
      .build();

    // execute blocks until the response arrives; try-with-resources closes the response body.
    try (Response response = context.getOkHttpClient().newCall(request).execute()) {

      if (!response.isSuccessful()) {

        String errorMsg = null;
        // Only 403 (rejected token) maps to an error message.
        switch (response.code()) {
          case HttpURLConnection.HTTP_FORBIDDEN:
            errorMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
            break;
          default:
        }

        if (errorMsg != null) {

          logger.error(errorMsg);
          throw new TaskException(errorMsg);
        } else {

          // Other unsuccessful codes, such as 500, are logged and the task still succeeds.
          logger.warn(String.format("Proguard symbol upload service did not return a successful response code: %d. Skipping Proguard artifact upload.", response.code()));
        }
      }
    }
  }

  /**
   * Folder is the build type alone, or flavor/buildType when a flavor exists.
   */
  private String getProguardFilesPath() {

    String mappingFileFolder = StringUtils.isBlank(variant.getFlavorName())
      ? variant.getBuildType().getName()
      : String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());

    return String.format("%s/outputs/mapping/%s", getProject().getBuildDir(), mappingFileFolder);
  }
}
