/*
 * Lists the engines, each with a directory, a kdb filename prefix and a topology name, plus an
 * external name derived from the constant name. Lookup works by external name through valueOf or
 * by topology name through a linear search, and parse tries the first and then the second. The
 * SHARDED and NON_SHARDED sets split the constants, and EngineId uses them to decide whether a
 * shard is required.
 */
package com.talsatra.komodo.config;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;

/**
 * Names of processes we run
 */
public enum EngineName {

  @SerializedName("forums")
  FORUMS("forums", "af", "forums"),
  @SerializedName("notifications")
  NOTIFICATIONS("notifications", "n", "notify"),
  @SerializedName("notifications-email")
  NOTIFICATIONS_EMAIL("notifications", "s", "notify-email"),
  @SerializedName("channels")
  CHANNELS("channels", "channels", "channels"),
  @SerializedName("content")
   CONTENT("collaboration", "dc", "content"),
  @SerializedName("download-stats")
  DOWNLOAD_STATS("collaboration", "stat", "collaboration-statistics"),
  @SerializedName("groups")
  GROUPS("personalization", "ag", "personalization"),
  @SerializedName("portal")
  PORTAL("portal", "ap", "portal"),
  @SerializedName("process-design")
   PROCESS_DESIGN("process/design", "pd", "process-design"),
  @SerializedName("analytics")
   ANALYTICS("process/analytics", "pa", "process-analytics"),
  @SerializedName("execution")
  EXECUTION("process/exec", "pe", "process-execution");

  /**
   * An engine name is SHARDED if it requires a shard to operate.
   */
  public static final EnumSet<EngineName> SHARDED = EnumSet.range(ANALYTICS, EXECUTION);

  /**
   * EnumSet.range above depends on declaration order, so SHARDED holds ANALYTICS and EXECUTION,
   * and any constant declared between them would also become sharded; this set holds every other
   * constant.
   */
  public static final EnumSet<EngineName> NON_SHARDED = EnumSet.complementOf(SHARDED);

  /**
   * Directories are not unique: CONTENT and DOWNLOAD_STATS both use "collaboration", and both
   * notification constants use "notifications".
   */
  private final String directory;
  private final String kdbFilename;
  private final String topologyName;
  private final String externalName;

   public String toExternalName() {
     return externalName;
   }

  public static EngineName fromExternalName(String displayName) {
    // Inverts the external name: "download-stats" becomes DOWNLOAD_STATS, and an unknown name
    // makes valueOf throw IllegalArgumentException.
    return valueOf(displayName.replace("-","_").toUpperCase());
  }

  EngineName(String directory, String kdbFilename, String topologyName) {
    this.directory = directory;
    this.kdbFilename = kdbFilename;
    this.topologyName = topologyName;
    // name() is already set when the constructor runs, so NOTIFICATIONS_EMAIL gets
    // "notifications-email", which matches its SerializedName.
    this.externalName = name().toLowerCase().replace("_","-");
  }

  public String getDirectory() {
    return directory;
  }

  public String getKdbFilename() {
    return kdbFilename;
  }

  public String getTopologyName() {
    return topologyName;
  }

    public static EngineName fromTopologyName(String name) {
    // Returns the first match in declaration order; the topology names declared here are all
    // distinct.
    final Optional<EngineName> engineName = Arrays.stream(EngineName.values())
            .filter(e -> e.topologyName.equals(name))
            .findFirst();
    return engineName.orElseThrow(() -> new IllegalArgumentException(String.format("No EngineName found for topology name %s",name)));
  }

  public static EngineName parse(String name) {
    try {
      return EngineName.fromExternalName(name);
    } catch (IllegalArgumentException iae) {
      return EngineName.fromTopologyName(name);
    }
  }
}
