package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.util.ConfigureUtil;

/**
 * The primary configuration object of Swazzler. Allows for configuring the following:
 * -App Id
 * -API Token (used for mapping file uploads)
 * -Network (optional collection of stanzas for configuring the capture of network data)
 * <p>
 * e.g.:
 * <p>
 * embrace {
 * appId = "1q2w3er4"
 * apiToken = "abcdef12"
 * network = {
 * domains = {
 * domain = "domain4"
 * limit = 150
 * }
 * defaultCaptureLimit = 3
 * }
 * }
 */
public class SwazzlerExtension {

  private Property<String> appId;
  private Property<String> apiToken;
  private NetworkExtension network;

  /**
   * Any failure while creating the properties or the NetworkExtension is rethrown as
   * ExtensionException, so callers see one exception type for a failed setup.
   */
  public SwazzlerExtension(Project project) throws ExtensionException {
    ObjectFactory objectFactory = project.getObjects();
    try {

      this.appId = objectFactory.property(String.class);
      this.apiToken = objectFactory.property(String.class);
      this.network = new NetworkExtension(project);
    } catch (Exception e) {
      throw new ExtensionException("An exception was thrown while initializing SwazzlerExtension instance.", e);
    }
  }

  /**
   * Applies a Groovy closure to the NetworkExtension, which backs the "network { ... }" block
   * shown above. Does nothing when network is null.
   */
  void network(Closure closure) {
    if (network != null) {
      ConfigureUtil.configure(closure, network);
    }
  }

  /**
   * Action-based form of the block above for non-Groovy build scripts. Does nothing when network
   * is null.
   */
  void network(Action<? super NetworkExtension> action) {
    if (network != null) {
      action.execute(network);
    }
  }

  /**
   * The identifier that uniquely identifies an application. This is obtained via the Embrace dashboard
   * when configuring the SDK for the app.
   *
   * @return An AppId property for the app being configured, empty if it hasn't been set.
   */
  public Property<String> getAppId() {
    return appId;
  }

  /**
   * The API token to be used when uploading artifacts (like Proguard mapping files). This can also be obtained
   * via the Embrace dashboard.
   *
   * @return An API token for uploading artifacts for an app.
   */
  public Property<String> getApiToken() {
    return apiToken;
  }

  /**
   * The object capable of configuring the various network parameters handled by Swazzler. This determines what
   * will be captured and how.
   *
   * @return The NetworkExtension instance stored within this SwazzlerExtension.
   */
  public NetworkExtension getNetwork() {
    return network;
  }
}
