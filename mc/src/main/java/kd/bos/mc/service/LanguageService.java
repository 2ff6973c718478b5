/*
 * Resolves platform languages by id and finds the requested languages that need a license group
 * the tenant does not hold. It calls LicenseGroupService to turn group numbers into ids and
 * LicenseService.hasGroupRight to check the tenant.
 */
package kd.bos.mc.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.Constants;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 租户语种：平台语种(inte_language)及其许可分组校验
 */
public class LanguageService {

    /**
     * 可为租户设置的语种
     */
    public static final String[] SUPPORTED_LANGUAGES = {"zh_CN", "en_US", "zh_TW"};

    /**
     * Queries the inte_language rows whose id is in ids, selecting only id, number and name.
     */
    public static DynamicObjectCollection getLanguages(Object[] ids) {
        return QueryServiceHelper.query("inte_language", "id,number,name", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 需要许可分组(Constants.LANG_LIC_MAP)而租户无该分组许可的语种(编码 -> 名称)
     */
    public static Map<String, String> getNoGroupRightList(long tenantId, String signature, Map<String, String> langNumbs) {
        Map<String, String> noRight = new LinkedHashMap<>();
        for (Map.Entry<String, String> lang : langNumbs.entrySet()) {
            // A language with no entry in LANG_LIC_MAP needs no group and is never reported.
            String groupNumber = Constants.LANG_LIC_MAP.get(lang.getKey());
            if (StringUtils.isEmpty(groupNumber)) {
                continue;
            }
            long groupId = LicenseGroupService.getIdByNumber(groupNumber);
            // A group number missing from the group file gives id 0, and such a language is also
            // skipped. The output keeps the input iteration order.
            if (groupId != 0 && !LicenseService.hasGroupRight(tenantId, signature, groupId)) {
                noRight.put(lang.getKey(), lang.getValue());
            }
        }
        return noRight;
    }
}
