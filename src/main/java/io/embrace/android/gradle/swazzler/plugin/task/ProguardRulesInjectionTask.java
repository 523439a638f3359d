/*
 * Appends the Proguard rules bundled at /config/proguard/proguard-rules.pro to the aapt_rules.txt
 * file the build writes under build/intermediates/proguard-rules for the variant. An IOException
 * becomes a SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class ProguardRulesInjectionTask extends GradleTask {

  public static final String NAME = "proguardRulesInjection";
  private static final Logger logger = Logger.newLogger(ProguardRulesInjectionTask.class);

  @Override
  public void onRun() {

    String aaptFilePath = String.format("%s/build/intermediates/proguard-rules/%s/aapt_rules.txt", getProject().getProjectDir().getPath(), getBuildTypeRoute());

    // The true flag opens in append mode, so existing rules are kept and each run adds another
    // copy; a missing parent directory raises FileNotFoundException.
    try (OutputStream outStream = new FileOutputStream(new File(aaptFilePath), true);
         PrintWriter writer = new PrintWriter(outStream)) {
      writer.append(FileUtils.readFileFromResources("/config/proguard/proguard-rules.pro"));
    } catch (IOException e) {

      throw new SwazzlerException("An error occurred while attempting to inject Proguard rules.", e);
    }

    logger.info("Successfully injected Proguard rules.");
  }

  /**
   * Flavor "free" with build type "debug" gives "free/debug"; no flavor gives "debug".
   */
  String getBuildTypeRoute() {

    return StringUtils.isBlank(variant.getFlavorName())
      ? variant.getBuildType().getName()
      : String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
  }
}
