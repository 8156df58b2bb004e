/*
 * Holds the five AppInfo strings and supplies value semantics for them. The constructor rejects
 * any null argument with NullPointerException, so the getters, toString, equals and hashCode can
 * use the fields without checks. equals and hashCode both cover all five fields, so equal objects
 * always get equal hashes.
 */
package com.talsatra.komodo.config;

final class AutoValue_AppInfo extends AppInfo {

  private final String version;
  private final String commitId;
  private final String branch;
  private final String buildDate;
  private final String latestConfig;

  /**
   * All arguments are strings passed by position, so callers must keep this order; AppInfo.create
   * passes version, commitId, branch, buildDate and then latestConf.
   */
  AutoValue_AppInfo(
      String version,
      String commitId,
      String branch,
      String buildDate,
      String latestConfig) {
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
    if (commitId == null) {
      throw new NullPointerException("Null commitId");
    }
    this.commitId = commitId;
    if (branch == null) {
      throw new NullPointerException("Null branch");
    }
    this.branch = branch;
    if (buildDate == null) {
      throw new NullPointerException("Null buildDate");
    }
    this.buildDate = buildDate;
    if (latestConfig == null) {
      throw new NullPointerException("Null latestConfig");
    }
    this.latestConfig = latestConfig;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getCommitId() {
    return commitId;
  }

  @Override
  public String getBranch() {
    return branch;
  }

  @Override
  public String getBuildDate() {
    return buildDate;
  }

  @Override
  public String getLatestConfig() {
    return latestConfig;
  }

  @Override
  public String toString() {
    return "AppInfo{"
        + "version=" + version + ", "
        + "commitId=" + commitId + ", "
        + "branch=" + branch + ", "
        + "buildDate=" + buildDate + ", "
        + "latestConfig=" + latestConfig
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AppInfo, not just this class, and compares through the getters.
    if (o instanceof AppInfo) {
      AppInfo that = (AppInfo) o;
        return this.version.equals(that.getVersion())
         && this.commitId.equals(that.getCommitId())
         && this.branch.equals(that.getBranch())
         && this.buildDate.equals(that.getBuildDate())
         && this.latestConfig.equals(that.getLatestConfig());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next field's hash, with int overflow
    // wrapping silently; after the first two steps h$ is 1000003 ^ version.hashCode(). Because
    // each field enters at a different step, swapping two field values changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= commitId.hashCode();
    h$ *= 1000003;
    h$ ^= branch.hashCode();
    h$ *= 1000003;
    h$ ^= buildDate.hashCode();
    h$ *= 1000003;
    h$ ^= latestConfig.hashCode();
    return h$;
  }

}
