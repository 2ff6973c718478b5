/*
 * Reads check.properties from the process's working directory on first use and keeps the loaded
 * Properties for every later lookup.
 */
package kd.bos.check.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtils {
    private static final String CHECK_PROPERTIES = "./check.properties";

    private static Properties properties;



    // 加载check.properties配置文件
    public static Properties loadProperties() throws IOException {
        // Only a successful load is kept; if reading throws, properties stays null and the next
        // call tries the file again.
        if(properties == null) {
            Properties p = new Properties();
            try (InputStream inputStream = new FileInputStream(CHECK_PROPERTIES)) {
                p.load(inputStream);
            }
            properties = p;
        }
        return properties;
    }

    public static Object getProperty(String key){
        try {
            loadProperties();
            return properties.get(key);
        } catch (IOException e) {
            throw new RuntimeException("读取配置失败,key:" + key);
        }
    }

}
