/*
 * Derives a tenant's signature from its number and creation time, and keeps the old signature for
 * tenants that have no recorded creation time.
 */
package kd.bos.mc.utils;

import kd.bos.util.StringUtils;

/**
 * 租户特征码：许可按特征码归属租户
 */
public class LicenseUtil {

    /**
     * 由租户编码和创建时间生成特征码(5组4位的大写十六进制); 未记录创建时间的旧租户沿用原特征码
     */
    public static String generateSignature(String billno, String createTime, String oldSignature) {
        // The literal text "null" is treated like a missing time.
        boolean noCreateTime = StringUtils.isEmpty(createTime) || "null".equals(createTime);
        if (noCreateTime && StringUtils.isNotEmpty(oldSignature)) {
            return oldSignature;
        }
        // Without a time and without an old signature, the hash input still uses the createTime
        // text as given.
        String hash = com.kd.tenant.license.LicenseUtil.hash(billno + "|" + createTime).toUpperCase();
        StringBuilder signature = new StringBuilder();
        // Takes the first 20 characters of the upper-cased hash in groups of four joined by
        // dashes, e.g. 0123456789ABCDEF0123 gives 0123-4567-89AB-CDEF-0123.
        for (int i = 0; i < 20; i += 4) {
            if (i > 0) {
                signature.append('-');
            }
            signature.append(hash, i, i + 4);
        }
        return signature.toString();
    }
}
