/*
 * Looks up key records for tenants and data centers: encryption key pairs, master keys and the
 * data keys issued under them. Every lookup is limited to records whose enable flag is "1", and
 * master keys must also be in the ENABLED key status. getDataKeys chains the two levels, first
 * gathering each tenant's master keys through getKms4Api and then the data keys under them.
 */
package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 密钥管理：数据中心公私钥(mc_kms_encrypt_key)、主密钥(mc_kms_entity)、工作密钥(mc_kms_data_key)
 */
public class KmsService {

    /**
     * Value stored in the enable field of all three entities for an active record.
     */
    private static final String ENABLE = "1";

    /**
     * 租户数据中心启用的公私钥
     */
    public static DynamicObject getEncryptKey(long tenantId, long dcId) {
        // loadSingle returns one record matching tenant, data center and enable, or null when none
        // matches.
        return BusinessDataServiceHelper.loadSingle("mc_kms_encrypt_key", "id,number,publicKey,privateKey",
                new QFilter[]{new QFilter("tenant", "=", tenantId), new QFilter("dc", "=", dcId),
                        new QFilter("enable", "=", ENABLE)});
    }

    /**
     * 主密钥下数据中心及加密方案启用的工作密钥
     */
    public static DynamicObject getDataKey(long cmkId, long dcId, String schemaId) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_data_key", "id,number,datakey",
                new QFilter[]{new QFilter("cmk", "=", cmkId), new QFilter("dcid", "=", dcId),
                        new QFilter("schema", "=", schemaId), new QFilter("enable", "=", ENABLE)});
    }

    /**
     * 租户启用中的主密钥
     */
    public static DynamicObject[] getKms4Api(long tenantId) {
        // The tenant is matched through the fbasedataid sub-field of the master key's tenant
        // field.
        return BusinessDataServiceHelper.load("mc_kms_entity", "id,name,number",
                new QFilter[]{new QFilter("tenant.fbasedataid", "=", tenantId), new QFilter("enable", "=", ENABLE),
                        new QFilter("keystatus", "=", KmsCmkStatus.ENABLED.getStatus())});
    }

    /**
     * 租户启用主密钥下所有启用的工作密钥，无租户时返回null
     */
    public static DynamicObjectCollection getDataKeys(Set<Long> tenantIds) {
        if (tenantIds == null || tenantIds.isEmpty()) {
            return null;
        }
        // Calls getKms4Api once per tenant and keeps each master key id only once. For example,
        // tenants {1, 2} that both hold master key 9 give cmkIds [9].
        List<Long> cmkIds = tenantIds.stream().flatMap(tenantId -> Arrays.stream(getKms4Api(tenantId)))
                .map(kms -> kms.getLong("id")).distinct().collect(Collectors.toList());
        return QueryServiceHelper.query("mc_kms_data_key", "id,datakey",
                new QFilter[]{new QFilter("cmk", "in", cmkIds), new QFilter("enable", "=", ENABLE)});
    }
}
