package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.util.ConfigureUtil;

/**
 * Configures the capture of network data: the {@code network { }} block of {@link SwazzlerExtension}.
 */
public class NetworkExtension {

  private final DomainsExtension domains = new DomainsExtension();
  private Integer defaultCaptureLimit;

  public NetworkExtension(Project project) {
    Validate.notNull(project, "Project is null.");
  }

  /**
   * Adds a domain configured by a {@code domains { domain = "..."; limit = 150 }} block.
   */
  public void domains(Closure closure) {
    domains.add(ConfigureUtil.configure(closure, new DomainsExtension.Domain()));
  }

  /**
   * @return The domains configured so far.
   */
  public DomainsExtension getDomains() {
    return domains;
  }

  /**
   * @return The capture limit of domains without their own, null if it hasn't been set.
   */
  public Integer getDefaultCaptureLimit() {
    return defaultCaptureLimit;
  }

  public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
    this.defaultCaptureLimit = defaultCaptureLimit;
  }
}
