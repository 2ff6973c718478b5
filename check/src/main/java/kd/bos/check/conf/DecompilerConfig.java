/*
 * Holds one shared set of Procyon settings, started from the javaDefaults preset and created on
 * first use under double-checked locking. When check.properties can be read, its
 * excludeNestedTypes entry overrides the default.
 */
package kd.bos.check.conf;

import com.strobel.decompiler.DecompilerSettings;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Procyon反编译配置, 默认取javaDefaults, check.properties中配置的项覆盖默认值
 */
public class DecompilerConfig {
    private static final Logger log = LoggerFactory.getLogger(DecompilerConfig.class);

    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked check also sees
     * settings that are fully built.
     */
    private static volatile DecompilerConfig instance;

    private final DecompilerSettings decompilerSettings = DecompilerSettings.javaDefaults();

    private DecompilerConfig() {
        try {
            ConfigUtils.loadProperties();
        } catch (IOException e) {
            // A missing or unreadable properties file is not an error here: the defaults stay and
            // the constructor returns early.
            log.info("check.properties not found, use default decompiler settings");
            return;
        }
        Object excludeNestedTypes = ConfigUtils.getProperty("excludeNestedTypes");
        if (excludeNestedTypes != null) {
            // Any value other than true, ignoring case and after trimming, parses to false.
            decompilerSettings.setExcludeNestedTypes(Boolean.parseBoolean(excludeNestedTypes.toString().trim()));
        }
    }

    public static DecompilerConfig getLoadedInstance() {
        if (instance == null) {
            synchronized (DecompilerConfig.class) {
                if (instance == null) {
                    instance = new DecompilerConfig();
                }
            }
        }
        return instance;
    }

    public DecompilerSettings getDecompilerSettings() {
        return decompilerSettings;
    }
}
