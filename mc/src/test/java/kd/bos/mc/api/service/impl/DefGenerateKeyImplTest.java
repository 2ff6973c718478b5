/*
 * Exercises DefGenerateKeyImpl against a ZooKeeper TestingServer whose connect string becomes the
 * cluster's ZooKeeper address in the test data. It first asks for a public key for the tenant's
 * data centre. It then encrypts each data-key request with that key and decrypts the returned
 * data-key ids with the same key. Finally it reads kms.properties back through
 * DefaultZookeeperSender and checks the published key material. A data key is refused until a
 * public key exists, so public-key generation has to come first.
 */
package kd.bos.mc.api.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;
import kd.bos.mc.utils.ZkTestData;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * KMS keys: a public key per tenant and data centre, data keys published to the cluster's ZooKeeper.
 */
class DefGenerateKeyImplTest {

    /**
     * Fails the test with the result's own message when the call did not succeed, so the cast
     * below only ever sees a successful result's data map; it returns null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    private static String data(ApiResult result, String key) {
        assertTrue(result.getSuccess(), result.getMessage());
        return (String) ((Map<String, Object>) result.getData()).get(key);
    }

    @Test
    void generatesKeysAndPublishesDataKeys() throws Exception {
        try (TestingServer server = new TestingServer(true)) {
            DynamicObject env = ZkTestData.cluster(server.getConnectString());
            DynamicObject tenant = ZkTestData.tenant(env, true);
            String tenantNum = tenant.getString("billno");
            // The data centre created for the tenant by ZkTestData is found by its tenant id;
            // queryOne expects exactly this one row.
            long dcId = QueryServiceHelper.queryOne("mc_datacenter_entity", "id",
                    new QFilter[]{new QFilter("tenantid", "=", tenant.getLong("id"))}).getLong("id");
            DefGenerateKeyImpl api = new DefGenerateKeyImpl();

            // dcId + 1000 names no data centre of this tenant, so the call reports failure.
            assertFalse(api.generatePublicKey(tenantNum, dcId + 1000).getSuccess());
            // A data key asked for before any key pair exists for this data centre is refused with
            // this message.
            assertEquals("该数据中心未生成公私钥，请确认。",
                    api.generateDataKey(new DataKeyDTO(tenantNum, dcId, "x", 256)).getMessage());
            String publicKey = data(api.generatePublicKey(tenantNum, dcId), "publicKey");
            // A second call returns the same key, so the key pair is created once per tenant and
            // data centre and then reused.
            assertEquals(publicKey, data(api.generatePublicKey(tenantNum, dcId), "publicKey"));
            PublicKey key = RSAEncrypterUtil.getPublicKey(publicKey);

            DataKeyDTO plain = new DataKeyDTO(tenantNum, dcId, RSAEncrypterUtil.encrypt("schema1", key), 256);
            // The id comes back encrypted; repeating the same request yields the same id after
            // decryption.
            String dataKeyId = RSAEncrypterUtil.decrypt(data(api.generateDataKey(plain), "dataKeyId"), key);
            assertEquals(dataKeyId, RSAEncrypterUtil.decrypt(data(api.generateDataKey(plain), "dataKeyId"), key));
            // In a trusted request the caller supplies the key itself, encrypted with the public
            // key, instead of having one generated.
            DataKeyDTO trust = new DataKeyDTO(tenantNum, dcId, RSAEncrypterUtil.encrypt("schema2", key), 256);
            trust.setTrust(true);
            trust.setTrustDataKey(RSAEncrypterUtil.encrypt("trusted-key", key));
            String trustId = RSAEncrypterUtil.decrypt(data(api.generateDataKey(trust), "dataKeyId"), key);
            // All the calls above leave a single KMS record for the tenant.
            assertEquals(1, QueryServiceHelper.query("mc_kms_entity", "id",
                    new QFilter[]{new QFilter("tenant.fbasedataid", "=", tenant.getLong("id"))}).size());

            DefaultZookeeperSender sender = new DefaultZookeeperSender(env.getLong("id"));
            // The stored text is "kms.key=" followed by a JSON object that maps each data-key id
            // to its encrypted key; the prefix is stripped before parsing.
            Map<String, Object> published = JSON.parseObject(sender.getCommonPropData("kms.properties").replace("kms.key=", ""));
            // A generated key decodes from Base64 to 32 bytes, which is the 256 bits requested in
            // the DTO.
            assertEquals(32, Base64.getDecoder().decode(RSAEncrypterUtil.decrypt((String) published.get(dataKeyId), key)).length);
            // The trusted key is published exactly as it was supplied.
            assertEquals("trusted-key", RSAEncrypterUtil.decrypt((String) published.get(trustId), key));
        }
    }
}
