/*
 * Builds a Redis connection string from a stored Redis record, choosing the shape by the record's
 * mode field. The two getConnection entry points differ only in where the password comes from: the
 * form value, or the saved one if the form shows a masked value. Both pass it to compose, which
 * optionally re-encodes it before appending.
 */
package kd.bos.mc.utils.redis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.util.StringUtils;

/**
 * 按部署方式组合Redis连接串（JedisWrapper解析的格式）：
 * redis:ip:port[/密码]，cluster:h1:p1,h2:p2[/密码]，sentinel:h1:p1,h2:p2/?mastername=m[&password=密码]
 */
public class RedisConnectionComposer {

    /**
     * 表单中的Redis信息，掩码密码取已保存的密码
     */
    public static String getConnection(IDataModel model) {
        DynamicObject redis = model.getDataEntity();
        String password = (String) model.getValue("password");
        // A masked value on the form cannot be decoded, so the password stored for this record id
        // is used instead.
        if (CommonUtils.isCipherText(password)) {
            password = RedisService.getPassword(redis.getLong("id"));
        }
        // Form callers always get the password re-encoded in the string.
        return compose(redis, password, true);
    }

    /**
     * @param encrypt 连接串中的密码是否加密
     */
    public static String getConnection(DynamicObject redis, boolean encrypt) {
        // Takes the password straight from the record, so it must be in the encoded form that
        // compose decodes.
        return compose(redis, redis.getString("password"), encrypt);
    }

    private static String compose(DynamicObject redis, String password, boolean encrypt) {
        // A null or empty password becomes "", which drops the password suffix in every branch
        // below.
        String pwd = StringUtils.isEmpty(password) ? "" : Encrypters.decode(password);
        // Only a non-empty password is re-encoded, so an empty one stays empty and adds no "/" or
        // "&password=".
        if (encrypt && StringUtils.isNotEmpty(pwd)) {
            pwd = Encrypters.encode(pwd);
        }
        String mode = redis.getString("mode");
        // The cluster branch uses the mode value itself as the prefix, followed by the urls field,
        // for example "h1:7000,h2:7000" plus "/" and the password if one is set.
        if (JedisWrapper.MODE_CLUSTER.equals(mode)) {
            return mode + ":" + redis.getString("urls") + (pwd.isEmpty() ? "" : "/" + pwd);
        }
        if (JedisWrapper.MODE_SENTINEL.equals(mode)) {
            return mode + ":" + redis.getString("sentinels") + "/?mastername=" + redis.getString("master")
                    + (pwd.isEmpty() ? "" : "&password=" + pwd);
        }
        // Any mode that is neither cluster nor sentinel, including null, falls through to the
        // single-node form with the default-mode prefix, ip and port.
        return JedisWrapper.MODE_DEFAULT + ":" + redis.getString("ip") + ":" + redis.getInt("port") + (pwd.isEmpty() ? "" : "/" + pwd);
    }
}
