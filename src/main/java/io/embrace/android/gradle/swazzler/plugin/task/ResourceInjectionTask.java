/*
 * Writes build-info.json, holding the app ID, build ID and network capture settings, into the
 * intermediates assets directory of a variant. onInit, called by GradleTask.init before the task
 * runs, resolves and validates appId and buildId. onRun calls writeBuildInfoFile, which picks the
 * output path and writes the JSON from generateBuildInfoJson. generateNetworkConfigJson turns the
 * extension's network settings into JSON and rejects negative or missing limits with
 * ExtensionException, which generateBuildInfoJson rewraps as TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.DomainsExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.ExtensionException;
import io.embrace.android.gradle.swazzler.plugin.extension.NetworkExtension;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> extends GradleTask<Variant, AndroidExtension> {

  public static final String NAME = "resourceInjection";

  private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

  /**
   * Key names in the written JSON; the consumer of build-info.json reads these exact strings.
   */
  private static final String BUILD_INFO_APP_ID = "app-id";
  private static final String BUILD_INFO_BUILD_ID = "build-id";
  private static final String BUILD_INFO_NETWORK = "network-config";
  private static final String NETWORK_DEFAULT_CAPTURE_LIMIT = "default-capture-limit";
  private static final String NETWORK_DOMAINS = "domains";
  private static final String NETWORK_DOMAIN_NAME = "domain-name";
  private static final String NETWORK_DOMAIN_LIMIT = "domain-limit";
  private static final String FILE_BUILD_INFO_JSON = "build-info.json";

  /**
   * Set in onInit and read during onRun.
   */
  private String appId;
  private String buildId;

  @Override
  public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {

    String errorMsg = null;

    appId = VariantUtils.getAppIdForVariant(context.getSwazzlerExtension(), variant);
    buildId = context.getBuildInfo(variant).getBuildId();

    // App ID is checked before build ID; a blank build ID throws without being logged.
    if (StringUtils.isBlank(appId)) {

      errorMsg = PluginErrorMessages.getNotSetAppIdError();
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

      // Repeats the build ID check at run time, because onRun depends on onInit having filled
      // buildId.
      if (StringUtils.isBlank(buildId)) {

        throw new IllegalStateException("Build ID has not been defined.");
      } else {

        writeBuildInfoFile();
      }
    } catch (FileNotFoundException | UnsupportedEncodingException e) {

      // Only file and encoding errors are wrapped here; TaskException from JSON generation passes
      // through unchanged.
      throw new SwazzlerException("Failed injecting build-info file.", e);
    }
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {

    // Both directories are checked and merged_assets is tested last, so it wins when both exist.
    File buildInfoFile = null;
    String buildTypePath = getBuildTypePath();
    String intermediatesDirPath = getProject().getProjectDir().getPath() + "/build/intermediates";
    boolean assetsDirFound = false;

    File assetsDir = new File(intermediatesDirPath + "/assets");
    if (assetsDir.exists()) {

      // E.g. flavor "free", build type "release" gives
      // build/intermediates/assets/free/release/build-info.json.
      buildInfoFile = new File(String.format("%s/assets/%s/%s", intermediatesDirPath, buildTypePath, FILE_BUILD_INFO_JSON));
      assetsDirFound = true;
    }
    File mergedAssetsDir = new File(intermediatesDirPath + "/merged_assets");
    if (mergedAssetsDir.exists()) {

      // Variant "freeRelease" gives
      // merged_assets/freeRelease/mergeFreeReleaseAssets/out/build-info.json.
      buildInfoFile = new File(String.format("%s/merged_assets/%s/merge%sAssets/out/%s", intermediatesDirPath, variant.getName(), StringUtils.capitalize(variant.getName()), FILE_BUILD_INFO_JSON));
      assetsDirFound = true;
    }

    // After this check buildInfoFile is non-null, since at least one branch above set it.
    if (!assetsDirFound) {

      throw new TaskException("Failed to write build-info file because asset directory could not be found.");
    }

    // The mkdirs result is ignored; if directories cannot be made, the PrintWriter below fails
    // with FileNotFoundException.
    buildInfoFile.getParentFile().mkdirs();

    // PrintWriter replaces any existing file and writes UTF-8.
    try (PrintWriter writer = new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {

      // The file is already opened and emptied before the JSON is generated, so a validation error
      // leaves an empty file behind.
      writer.println(generateBuildInfoJson().toString());
    }

    logger.info("Successfully wrote Embrace build info file into project.");
  }

  @SuppressWarnings("unchecked")
  JSONObject generateBuildInfoJson() throws TaskException {


    JSONObject buildInfoJson = new JSONObject();

    try {
      buildInfoJson.put(BUILD_INFO_APP_ID, appId);
      buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
      // The network key is always written, as an empty object when nothing is configured.
      buildInfoJson.put(BUILD_INFO_NETWORK, generateNetworkConfigJson());
    } catch (ExtensionException e) {

      throw new TaskException("Failed generating build information json.", e);
    }

    return buildInfoJson;
  }

  @SuppressWarnings("unchecked")
  JSONObject generateNetworkConfigJson() throws ExtensionException {

    JSONObject networkInfo = new JSONObject();
    NetworkExtension networkExtension = context.getSwazzlerExtension().getNetwork();


    // A null default limit means unset; zero is allowed and negatives fail.
    Integer defaultCaptureLimit = networkExtension.getDefaultCaptureLimit();
    if (defaultCaptureLimit != null) {

      if (defaultCaptureLimit < 0) {

        throw new ExtensionException("Network's defaultCaptureLimit has to be a positive integer value or 0.");
      }

      networkInfo.put(NETWORK_DEFAULT_CAPTURE_LIMIT, defaultCaptureLimit);
    }
    // With no domains the domains key is left out entirely.
    if (networkExtension.getDomains().size() != 0) {

      JSONArray domainsArray = new JSONArray();

      for (DomainsExtension.Domain domain : networkExtension.getDomains()) {

        JSONObject domainJson = new JSONObject();
        // Every domain needs a name and a limit: its own, or else the default. With default 3, a
        // domain with limit 150 gets 150, one without a limit gets 3, and with no default it
        // throws.
        if (domain.getDomain() != null) {

          domainJson.put(NETWORK_DOMAIN_NAME, domain.getDomain());

          if (domain.getLimit() != null) {

            if (domain.getLimit() >= 0) {

              domainJson.put(NETWORK_DOMAIN_LIMIT, domain.getLimit());
            } else {

              throw new ExtensionException("Domains limit have to be a positive integer value or 0.");
            }
          } else {
            // If domain limit is not set, then use network-level capture limit.
            if (defaultCaptureLimit != null) {

              if (defaultCaptureLimit >= 0) {

                domainJson.put(NETWORK_DOMAIN_LIMIT, defaultCaptureLimit);
              } else {

                throw new ExtensionException("Network's defaultCaptureLimit has to be a positive integer value or 0.");
              }
            } else {

              throw new ExtensionException("A valid limit has to be defined for a domain; either a default capture limit or a domain specific one.");
            }
          }

          domainsArray.add(domainJson);
        } else {

          // The first invalid domain aborts generation, so no partial domain list is produced.
          throw new ExtensionException("Domains name can't be null.");
        }
      }

      networkInfo.put(NETWORK_DOMAINS, domainsArray);
    }

    return networkInfo;
  }

  /**
   * Same folder rule as the Proguard tasks: buildType, or flavor/buildType when a flavor is set.
   */
  String getBuildTypePath() {

    String buildTypeName = variant.getBuildType().getName();
    String flavorName = variant.getFlavorName();

    return StringUtils.isBlank(flavorName)
      ? buildTypeName
      : String.format("%s/%s", flavorName, buildTypeName);
  }
}
