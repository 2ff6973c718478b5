/*
 * Maps license group numbers to ids using license_group.json, which is read on first use and kept
 * in a static field for the rest of the process.
 */
package kd.bos.mc.service;

import java.io.IOException;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCProperties;

/**
 * 许可分组(随程序发布的 license_group.json：分组编码 -> 主键)
 */
public class LicenseGroupService {

    private static volatile JSONObject groups;

    private static JSONObject getGroups() {
        // Loaded lazily on the first call. A read failure is wrapped in KDException, and the next
        // call tries to read again.
        if (Objects.isNull(groups)) {
            try {
                groups = MCProperties.getResource(LicenseGroupService.class, "license_group.json");
            } catch (IOException e) {
                throw new KDException(e, new ErrorCode("license_group", "许可分组读取失败"));
            }
        }
        return groups;
    }

    /**
     * 分组主键, 不存在时为0
     */
    public static long getIdByNumber(String number) {
        // A number absent from the file gives 0, which LanguageService treats as no group.
        Long id = getGroups().getLong(number);
        return Objects.isNull(id) ? 0L : id;
    }

    /**
     * 分组编码, 不存在时为null
     */
    public static String getNumberById(long id) {
        // Reverse lookup that scans every number; the first whose id equals id wins.
        for (String number : getGroups().keySet()) {
            if (getIdByNumber(number) == id) {
                return number;
            }
        }
        return null;
    }
}
