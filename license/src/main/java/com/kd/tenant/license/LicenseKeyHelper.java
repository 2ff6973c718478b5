/*
 * Builds one LicenseKeyFactory per LicenseType from encrypted key files on the classpath, once per
 * class loader and on first use. Each directory holds lks.pub, a public key, and lks.cnf, which
 * that key decrypts into JSON. The JSON holds a dec and a sign object for each type, under the
 * type's lowercase name. PRD is always loaded, and SIT only when the dev_ops_key_value system
 * property is non-empty; both go into the same factory for a given type.
 */
package com.kd.tenant.license;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 密钥实例化Helper
 */
class LicenseKeyHelper {

    private static volatile Map<LicenseType, LicenseKeyFactory> FACTORIES;

    static final String DIR_PRD = "PRD";

    static final String DIR_SIT = "SIT";

    private static final String FILENAME_CNF = "lks.cnf";

    private static final String FILENAME_PUB = "lks.pub";

    private static final String PARAM_DEC = "dec";

    private static final String PARAM_SIGN = "sign";

    private static final Log LOGGER = LogFactory.getLog(LicenseKeyHelper.class);

    /**
     * Double-checked locking on the volatile field loads the map once. A map left empty or partial
     * by load errors is still cached and never reloaded.
     */
    private static Map<LicenseType, LicenseKeyFactory> get() {
        if (Objects.isNull(FACTORIES)) {
            synchronized (LicenseKeyHelper.class) {
                if (Objects.isNull(FACTORIES)) {
                    FACTORIES = getLks();
                }
            }
        }
        return FACTORIES;
    }

    private static Map<LicenseType, LicenseKeyFactory> getLks() {
        Map<LicenseType, LicenseKeyFactory> factories = new HashMap<>(4);

        //获取生产环境密钥Factory
        getLks(factories, DIR_PRD);

        //判断是否有权限获取测试密钥Factory
        boolean hasTmpRights = StringUtils.isNotEmpty(System.getProperty("dev_ops_key_value"));
        if (hasTmpRights) {
            getLks(factories, DIR_SIT);
        }

        return factories;
    }

    private static void getLks(Map<LicenseType, LicenseKeyFactory> factories, String dir) {
        ClassLoader clazz = LicenseKeyHelper.class.getClassLoader();
        try (InputStream cnf = clazz.getResourceAsStream(dir + "/" + FILENAME_CNF);
             InputStream pub = clazz.getResourceAsStream(dir + "/" + FILENAME_PUB)) {

            // A missing file throws inside the try, so the catch below logs it. Errors are never
            // rethrown, and types set before a failure stay in the map.
            if (Objects.isNull(cnf)) {
                throw new Exception("Got file error: " + FILENAME_CNF);
            }

            if (Objects.isNull(pub)) {
                throw new Exception("Got file error: " + FILENAME_PUB);
            }
            //读取公钥文件
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(IOUtils.toString(pub));

            //解密配置文件
            String encryptedConfigs = IOUtils.toString(cnf);
            String raw = RSAEncrypterUtil.decrypt(encryptedConfigs, publicKey);
            //实例化密钥
            JSONObject content = JSONObject.parseObject(raw);
            // Loops over every enum constant, so the JSON must hold an object for each type,
            // including CACHE and ICRM.
            for (LicenseType value : LicenseType.values()) {
                setFactory(factories, dir, value, content);
            }

        } catch (Exception e) {
            LOGGER.info(String.format("Got %s lks error.", dir));
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    static LicenseKeyFactory getKeyFactory(LicenseType licenseType) {
        return get().get(licenseType);
    }

    private static void setFactory(Map<LicenseType, LicenseKeyFactory> factories, String envType, LicenseType licenseType, JSONObject content) {
        JSONObject src = content.getJSONObject(licenseType.toString().toLowerCase());
        LicenseKeyFactory factory = factories.get(licenseType);
        // The PRD pass creates the factory, and the SIT pass reuses it, adding its tables under
        // its own environment key.
        if (Objects.isNull(factory)) {
            factory = new LicenseKeyFactory(licenseType);
        }
        factory.setDec(envType, src.getJSONObject(PARAM_DEC));
        factory.setSign(envType, src.getJSONObject(PARAM_SIGN));
        factories.put(licenseType, factory);
    }
}
