/*
 * Holds application-wide constants, all settled once in a static initializer. The version comes
 * from the jar manifest. When the manifest has none, the initializer flags an IDE run and reads
 * the version from the nearest gradle.properties above the code location. The application name,
 * home directory and download base URL come from the system properties app.name, app.home and
 * base.url, each with a built-in fallback.
 */
package net.pellerex.gs;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Properties;

public final class Constants {

    public static final String BASE_URL;

    public static final String TMP_DIR = ".tmp";
    public static final String CACHE_DIR = ".cache";
    public static final String CONF_DIR = "repos";
    /**
     * True when the package has no implementation version in its manifest, which is the case when
     * classes run outside a built jar.
     */
    public static boolean IDE_ENVIRONMENT;

    public static final String CONFIG_FILE = "config.prop";

    public static final String VERSION;

    public static final String APP_NAME;

    public static final String APP_HOME;

    // 4 MB
    public static final long MAX_FILE_SIZE = (1L << 20) << 2L;

    static {

        Package pack = Constants.class.getPackage();

        String version = pack.getImplementationVersion();

        // With no manifest version, the loop climbs one parent directory at a time from the code
        // source location until it finds a readable gradle.properties. Any failure while reading
        // that file ends the JVM with status -1.
        if (Strings.isNullOrEmpty(version)) {
            IDE_ENVIRONMENT = true;

            Properties properties = new Properties();

            URL location = Constants.class.getProtectionDomain().getCodeSource().getLocation();
            File file = new File(location.getFile());
            File gprop = null;
            do {
                file = file.getParentFile();
                gprop = new File(file, "gradle.properties");
            } while (!gprop.canRead());

            try {
                FileReader reader = new FileReader(gprop);
                properties.load(reader);
                version = properties.getProperty("G11NRadar");

                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(-1);
            }
        } else {
            IDE_ENVIRONMENT = false;
        }
        VERSION = version;

        String appName = System.getProperty("app.name");
        if (Strings.isNullOrEmpty(appName)) {
            appName = "g11n-radar";
        }
        APP_NAME = appName;


        String appHome = System.getProperty("app.home");
        if (Strings.isNullOrEmpty(appHome)) {
            // With no app.home property, the home directory is the working directory, which is
            // also where the default .tmp report folder is placed.
            appHome = System.getProperty("user.dir");
        }

        APP_HOME = appHome;

        String baseUrl = System.getProperty("base.url");
        if (Strings.isNullOrEmpty(baseUrl)) {
            baseUrl = "https://artifacts.example/gs-local-build/g11nradar";
        }

        BASE_URL = baseUrl;
    }

    public static class ERROR {
        /**
         * Name of the environment variable that Radar reads to override the severity level of
         * redundant-key issues.
         */
        public static final String RedundantKey = "radar.2002";
    }
}
