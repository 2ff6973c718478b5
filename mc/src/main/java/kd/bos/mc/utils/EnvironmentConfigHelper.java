/*
 * Resolves cluster component settings for one environment, which is loaded once in the
 * constructor. A matching row in the environment's own configuration entries wins; otherwise the
 * value of the leaf record with the same number in the common configuration is used. The session
 * Redis connection first uses the Redis record chosen on the environment and falls back to that
 * lookup only when none is chosen.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集群组件配置：集群级配置优先，其次公共配置
 */
public class EnvironmentConfigHelper {

    public static final String KEY_REDIS_SESSION = "redis.serversForSession";

    public static final String KEY_MQ_SERVER = "mq.server";

    private final DynamicObject env;

    public EnvironmentConfigHelper(long envId) {
        // Loads only the number, the chosen session Redis and the configuration rows, because
        // those are the only fields the getters read.
        this.env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity",
                "number,redissession,entryentity.confproperty,entryentity.value");
    }

    /**
     * 集群选择的session redis，未选择时取配置
     */
    public String getRedisSessionConnection() {
        DynamicObject redis = env.getDynamicObject("redissession");
        if (Objects.nonNull(redis)) {
            return RedisConnectionComposer.getConnection(redis, true);
        }
        return getConfig(KEY_REDIS_SESSION);
    }

    public String getMQConnection() {
        return getConfig(KEY_MQ_SERVER);
    }

    public String getConfig(String key) {
        // The first row whose property number equals the key wins, so later rows with the same
        // number are ignored.
        for (DynamicObject conf : env.getDynamicObjectCollection("entryentity")) {
            DynamicObject property = conf.getDynamicObject("confproperty");
            if (Objects.nonNull(property) && key.equals(property.getString("number"))) {
                return conf.getString("value");
            }
        }
        // Only leaf common configuration records count. When nothing matches at either level, the
        // result is null.
        DynamicObject common = QueryServiceHelper.queryOne("common_conf_entity", "value",
                new QFilter[]{new QFilter("number", "=", key), new QFilter("isleaf", "=", true)});
        return Objects.isNull(common) ? null : common.getString("value");
    }
}
