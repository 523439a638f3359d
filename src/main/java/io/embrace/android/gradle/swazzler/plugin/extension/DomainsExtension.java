package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;

/**
 * The domains configured by the {@code domains { }} blocks of {@code network { }}, one per block.
 */
public class DomainsExtension extends ArrayList<DomainsExtension.Domain> {

  /**
   * One {@code domains { domain = "..."; limit = 150 }} block.
   */
  public static class Domain {

    private String domain;
    private Integer limit;

    /**
     * @return The domain name, null if it hasn't been set.
     */
    public String getDomain() {
      return domain;
    }

    public void setDomain(String domain) {
      this.domain = domain;
    }

    /**
     * @return The capture limit of the domain, null if it hasn't been set.
     */
    public Integer getLimit() {
      return limit;
    }

    public void setLimit(Integer limit) {
      this.limit = limit;
    }
  }
}
