/*
 * Reads build metadata from a properties resource on the classpath into an immutable value whose
 * concrete type is AutoValue_AppInfo. create opens the stream through getCorePropertiesAsStream,
 * loads what it can and fills each of the five fields from a fixed key, so a missing resource, a
 * failed load or an absent key all yield "n/a" instead of an exception.
 */
package com.talsatra.komodo.config;

import com.talsatra.komodo.api.AutoGson;
import com.google.auto.value.AutoValue;

import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic version number and build information for komodo
 *
 */
@AutoGson
@AutoValue
public abstract class AppInfo {

    public static final String PROJECT_PROPERTIES_FILE = "common.properties";

    private static final Logger LOG = LoggerFactory.getLogger(AppInfo.class);
    private static final String PROPERTIES_NAME = "META-INF/common.properties";
    private static final String NA = "n/a";

    public static AppInfo create() {
        final Properties props = new Properties();
        // try-with-resources accepts a null resource and simply skips closing it, and the null
        // check skips loading, so a missing file leaves props empty.
        try (final InputStream in = getCorePropertiesAsStream()) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            // Load errors are only logged, so the caller still gets a value built from defaults
            // plus whatever was loaded before the failure.
            LOG.warn("Error loading /META-INF/common.properties", e);
        }
        final String version = props.getProperty("Implementation-Version", NA);
        final String commitId = props.getProperty("Change", NA);
        final String branch = props.getProperty("Branch", NA);
        final String buildDate = props.getProperty("Build-Date", NA);
        final String latestConf = props.getProperty("Latest-Configuration", NA);
        return new AutoValue_AppInfo(version, commitId, branch, buildDate, latestConf);
    }
    /**
     * Loads the properties through the context class loader if there is one,
     * otherwise through the class loader of this class.
     */
    @Nullable
    private static InputStream getCorePropertiesAsStream() {
        if (Thread.currentThread().getContextClassLoader() != null) {
            return Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTIES_NAME);
        } else {
            // The leading slash makes Class.getResourceAsStream search from the classpath root
            // instead of this class's package; the ClassLoader call above takes the name without
            // it.
            return AppInfo.class.getResourceAsStream("/" + PROPERTIES_NAME);
        }
    }

    /**
     * Package-private, so only classes in this package, such as the generated subclass, can extend
     * it.
     */
    AppInfo() {
    }

    public abstract String getVersion();

    public abstract String getCommitId();

    public abstract String getBranch();

    public abstract String getBuildDate();

    public abstract String getLatestConfig();
}
