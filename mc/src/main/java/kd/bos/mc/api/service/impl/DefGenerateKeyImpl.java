/*
 * Implements the key-management API in two steps that must run in order for a given data center.
 * generatePublicKey creates or reuses an RSA key pair stored per tenant and data center and
 * returns its public half. generateDataKey needs that stored private key: it decrypts the caller's
 * schema id and finds or creates the single master key and the working key. It then publishes the
 * working key to ZooKeeper's kms.properties and returns the key id encrypted with the private key.
 * The one shared state, ZK_LOCK, serializes edits of kms.properties.
 */
package kd.bos.mc.api.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.api.service.inf.IGenerateKey;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.mc.kms.KmsHelper;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * 密钥管理接口：生成公钥及工作密钥
 *
 */
public class DefGenerateKeyImpl implements IGenerateKey {


    private static final Logger LOG =  LoggerBuilder.gotLogger(DefGenerateKeyImpl.class);

    /**
     * Static, so every instance in this JVM shares it; it only orders threads here and does not
     * coordinate other processes that edit the same ZooKeeper node.
     */
    private static final Object ZK_LOCK = new Object();

    /**
     * 生成公钥
     *
     * @param tenantNumber 租户编码
     * @param dcId         数据中心id
     * @return 返回结果对象
     */
    @Override
    public ApiResult generatePublicKey(String tenantNumber, long dcId) {


        // The tenant and data-center checks sit outside the try, so an exception from these
        // lookups propagates instead of becoming an error result.
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format("租户[%s]下不存在该数据中心[%s]，请检查参数", tenantNumber, dcId));
        }
        try {
            // An existing pair is reused, so repeated calls for the same tenant and data center
            // return the same public key.
            String publicKey = generateEncryptKey(tenantId, dcId);
            Map<String, Object> data = new HashMap<>(2);
            data.put("publicKey", publicKey);
            data.put("requestId", RequestContext.get().getRequestId());

            Tools.addLog("mc_kms_encrypt_key", "获取公钥", String.format("数据中心[%s]获取公钥成功", dcId));
            return success("获取公钥成功。", data);
        } catch (Exception e) {
            return error("获取公钥失败：" + e.getMessage());
        }
    }


    /**
     * 获取工作密钥，不存在时生成并发布
     *
     * @return 返回结果对象
     */
    @Override
    public ApiResult generateDataKey(DataKeyDTO dataKeyDTO) {
        String tenantNumber = dataKeyDTO.getTenantNumber();
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        long dcId = dataKeyDTO.getDcId();
        if (!DataCenterService.isExistTenant(dcId, tenantId)) {
            return error(String.format("租户[%s]下不存在该数据中心[%s]，请检查参数", tenantNumber, dcId));
        }
        Long clusterId = TenantService.getClusterId(tenantId);
        if (Objects.isNull(clusterId)) {
            return error("所属集群不存在，请检查租户参数。");
        }

        DynamicObject encryptKey = KmsService.getEncryptKey(tenantId, dcId);
        if (Objects.isNull(encryptKey)) {
            return error("该数据中心未生成公私钥，请确认。");
        }
        // Base64 private key from generateEncryptKey; it decrypts the schema id and the trusted
        // key, and encrypts the stored working key and the returned id.
        String privateKey = encryptKey.getString("privateKey");
        String encryptedSchemaId = dataKeyDTO.getEncryptedSchemaId();

        // The schema id arrives encrypted with the public key; an empty result after decryption is
        // treated as bad input.
        String schemaId = KmsHelper.getDecryptedSchemaId(privateKey, encryptedSchemaId);
        if (StringUtils.isEmpty(schemaId)) {
            return error("无法获取加密方案ID，请检查参数。");
        }

        // Exactly one enabled master key is expected: two or more is an error, and none triggers
        // generateKms, so a first call for a new tenant creates the master key.
        DynamicObject[] kmsList = KmsService.getKms4Api(tenantId);
        if (kmsList.length > 1) {
            return error("该数据中心存在多个启用的主密钥，请检查苍穹密钥管理配置。");
        }
        if (kmsList.length == 0) {
            kmsList = new DynamicObject[]{generateKms(tenantNumber, tenantId)};
        }
        long cmkId = kmsList[0].getLong("id");
        // Lookup is keyed by master key, data center and schema; an existing working key is
        // reused, so only a missing one is generated and saved.
        DynamicObject dataKey = KmsService.getDataKey(cmkId, dcId, schemaId);
        if (Objects.isNull(dataKey)) {
            try {
                dataKey = generateDataKey(cmkId, dcId, schemaId, privateKey, dataKeyDTO);
            } catch (Exception e) {
                return error("保存工作密钥失败：" + e.getMessage());
            }
        }
        String dataKeyId = dataKey.getString("id");

        // Publishing runs on every call, even for an existing key; sendToZk leaves an id already
        // present untouched, so repeats do not change the published map.
        try {
            sendToZk(clusterId, dataKeyId, dataKey.getString("datakey"));
        } catch (Exception e) {
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            return error("发布工作密钥失败：" + msg);
        }
        try {
            Map<String, Object> data = new HashMap<>(2);
            // Encrypting with the private key lets the caller recover the id with the public key
            // it received earlier.
            String encryptDataKeyId = RSAEncrypterUtil.encrypt(dataKeyId, RSAEncrypterUtil.getPrivateKey(privateKey));
            data.put("dataKeyId", encryptDataKeyId);
            data.put("requestId", RequestContext.get().getRequestId());
            Tools.addLog("mc_kms_data_key", "获取工作密钥", String.format("数据中心[%s]获取工作密钥成功", dcId));
            return success("获取工作密钥成功。", data);
        } catch (Exception e) {
            return error("获取工作密钥失败：" + e.getMessage());
        }
    }


    /**
     * 生成公钥，已存在时直接返回
     *
     * @throws Exception
     */
    private String generateEncryptKey(long tenantId, long dcId) throws Exception {

        // Keys are stored as Base64 of their encoded forms; when a record already exists it is
        // returned without regenerating or checking its enable flag.
        DynamicObject encryptKey = KmsService.getEncryptKey(tenantId, dcId);
        if (encryptKey == null) {
            KeyPair keyPair = KmsHelper.generateEncryptKey(dcId);
            if (Objects.isNull(keyPair)) {
                throw new Exception("生成公钥失败，请查看MC日志。");
            }
            String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
            String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
            encryptKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_encrypt_key");
            encryptKey.set("number", UUID.randomUUID());
            encryptKey.set("createtime", System.currentTimeMillis());
            encryptKey.set("tenant", tenantId);
            encryptKey.set("dc", dcId);
            encryptKey.set("enable", "1");
            encryptKey.set("publicKey", publicKey);
            encryptKey.set("privateKey", privateKey);
            SaveServiceHelper.save(new DynamicObject[]{encryptKey});
        }
        return encryptKey.getString("publicKey");
    }

    /**
     * 生成工作密钥
     *
     * @return DynamicObject
     * @throws Exception
     */
    private DynamicObject generateDataKey(long cmkId, long dcId, String schemaId, String privateKey, DataKeyDTO dataKeyDTO) throws Exception {
        String workKey;
        // In trust mode the caller supplies its own working key encrypted with the public key, so
        // it is decrypted here; otherwise KmsHelper generates one of the requested size. An empty
        // key from either path throws with a mode-specific message.
        boolean isTrust = dataKeyDTO.isTrust();
        PrivateKey privateK = RSAEncrypterUtil.getPrivateKey(privateKey);
        if (isTrust) {
            workKey = RSAEncrypterUtil.decrypt(dataKeyDTO.getTrustDataKey(), privateK);
        } else {
            int keySize = dataKeyDTO.getKeySize();
            workKey = KmsHelper.generateDataKey(cmkId, dcId, schemaId, keySize);
        }
        if (workKey == null || StringUtils.isEmpty(workKey)) {
            String message = "生成工作密钥失败，请检查MC日志。";
            if (isTrust) {
                message = "无法获取托管密钥，请检查参数。";
            }
            throw new Exception(message);
        }
        DynamicObject dataKey = BusinessDataServiceHelper.newDynamicObject("mc_kms_data_key");
        dataKey.set("number", UUID.randomUUID());
        dataKey.set("createtime", System.currentTimeMillis());
        dataKey.set("cmk", cmkId);
        dataKey.set("dcid", dcId);
        dataKey.set("schema", schemaId);
        dataKey.set("enable", "1");
        // Only the ciphertext is saved, and this same ciphertext is what sendToZk publishes.
        String encryptDataKey = RSAEncrypterUtil.encrypt(workKey, privateK);
        dataKey.set("datakey", encryptDataKey);
        dataKey.set("istrust", isTrust);
        SaveServiceHelper.save(new DynamicObject[]{dataKey});
        return dataKey;
    }

    /**
     * 自动创建主密钥
     */
    private DynamicObject generateKms(String tenantNumber, long tenantId) {

        // The name is the tenant number plus a 17-digit millisecond timestamp, e.g. tenant "abc"
        // gives "abc_" then yyyyMMddHHmmssSSS digits. The number keeps the first 30 of the 36 UUID
        // characters, and the new key is linked to the tenant through the tenant collection.
        Date now = TimeServiceHelper.now();
        String time = DateUtils.formatDate(now, "yyyyMMddHHmmssSSS");
        String name = String.format("%s_%s", tenantNumber, time);
        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("name", name);
        kms.set("cluster", TenantService.getClusterId(tenantId));
        kms.set("number", UUID.randomUUID().toString().substring(0, 30));
        kms.set("createtime", now);
        kms.set("modifytime", now);
        kms.set("description", "通过接口创建");
        kms.set("type", "1");
        kms.set("enable", "1");
        kms.set("keystatus", KmsCmkStatus.ENABLED.getStatus());
        kms.set("encrypt", "aes256");
        kms.set("mode", 3);
        DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
        DynamicObject relation = tenants.addNew();
        relation.set("fbasedataid", tenantId);
        SaveServiceHelper.save(new DynamicObject[]{kms});
        return kms;
    }

    /**
     * 发送到zk
     *
     * @param clusterId 集群ID
     * @param dataKeyId 工作密钥ID
     * @param dataKey   加密后的工作密钥
     * @throws Exception
     */
    private void sendToZk(long clusterId, String dataKeyId, String dataKey) throws Exception {
        // kms.properties holds one line, "kms.key=" followed by a JSON object from data-key id to
        // encrypted key. The prefix is stripped, the entry added, and the whole line rewritten and
        // synced. Example: {"1":"x"} with id "2" and key "y" becomes kms.key={"1":"x","2":"y"}.
        DefaultZookeeperSender zk = new DefaultZookeeperSender(clusterId);
        synchronized (ZK_LOCK) {
            JSONObject json = new JSONObject();
            String data = zk.getDataOrDefault(zk.getCommonPropPath() + "kms.properties");
            // A missing or empty node starts from an empty object instead of failing to parse.
            if (StringUtils.isNotEmpty(data)) {
                data = data.replace("kms.key=", "");
                json = JSON.parseObject(data);
            }
            // An id already present keeps its old value even if the stored key differs.
            if (Objects.isNull(json.get(dataKeyId))) {
                json.put(dataKeyId, dataKey);
            }
            zk.setCommonPropData("kms.properties", "kms.key=" + json.toJSONString());
            zk.syncCommonPropData("kms.properties");
            // Verified inside the lock so the read-back sees this thread's write before another
            // thread rewrites the node.
            checkPublished(zk, dataKeyId);
        }
    }

    /**
     * 校验是否发布成功
     *
     * @param dataKeyId 数据密钥ID
     * @throws Exception
     */
    private void checkPublished(DefaultZookeeperSender zk, String dataKeyId) throws Exception {
        // An empty node throws, which generateDataKey reports as a publish failure; a present node
        // without the id only logs false and does not fail.
        String data = zk.getCommonPropData("kms.properties");
        if (StringUtils.isEmpty(data)) {
            throw new Exception("密钥信息未发布");
        }
        data = data.replace("kms.key=", "");
        JSONObject json = JSON.parseObject(data);
        boolean publicResult = Objects.nonNull(json.get(dataKeyId));
        LOG.info("工作密钥发布结果：{}", publicResult);
    }

    /**
     * Both helpers delegate to McApiService so results share its response format.
     */
    private ApiResult error(String message) {
        return McApiService.error(message);
    }

    private ApiResult success(String message, Object data) {
        return McApiService.success(message, data);
    }


}
