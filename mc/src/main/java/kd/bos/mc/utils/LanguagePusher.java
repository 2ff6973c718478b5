/*
 * Publishes each tenant's language list as a JSON array to a common property key through the
 * cluster's ZooKeeper sender. push() reads the tenant given to the Tenant constructor, while
 * pushAll() loads every tenant whose cluster equals the sender's environment id. Both build
 * entries with number, name and isdefault and write them under mc.tenant.<billno>.i18n.language.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 发布租户的多语言信息，节点：{commonPropPath}mc.tenant.{租户编码}.i18n.language
 */
public class LanguagePusher {

    private static final Logger logger = LoggerBuilder.gotLogger(LanguagePusher.class);

    private static final String FIELDS = "billno,languageentry.langnumber,languageentry.langname,languageentry.isdefault";

    private final DefaultZookeeperSender zookeeperSender;

    /**
     * Set only by the Tenant constructor. The no-argument push needs it, while pushAll works from
     * the sender alone.
     */
    private Tenant tenant;

    public LanguagePusher(DefaultZookeeperSender zookeeperSender) {
        this.zookeeperSender = zookeeperSender;
    }

    public LanguagePusher(Tenant tenant) {
        // Binds the sender to the tenant's cluster id, which pushAll later uses as its filter.
        this(new DefaultZookeeperSender(tenant.getCluster().getLong("id")));
        this.tenant = tenant;
    }

    /**
     * 发布租户的语言
     */
    public void push() {
        // Reloads the tenant record by id so that the language rows come from the database rather
        // than from the Tenant object.
        push(BusinessDataServiceHelper.loadSingle("mc_tenants", FIELDS,
                new QFilter[]{new QFilter("id", "=", tenant.getId())}));
    }

    /**
     * 发布集群下所有租户的语言
     */
    public void pushAll() {
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", FIELDS,
                new QFilter[]{new QFilter("cluster", "=", zookeeperSender.getEnvId())});
        for (DynamicObject tenant : tenants) {
            // A failure on one tenant throws and ends the loop, so the remaining tenants are not
            // published.
            push(tenant);
        }
    }

    private void push(DynamicObject tenant) {
        // A tenant with no language rows still publishes an empty array.
        JSONArray languages = new JSONArray();
        for (DynamicObject lang : tenant.getDynamicObjectCollection("languageentry")) {
            JSONObject json = new JSONObject();
            json.put("number", lang.getString("langnumber"));
            json.put("name", lang.getString("langname"));
            json.put("isdefault", lang.getBoolean("isdefault"));
            languages.add(json);
        }
        // For example, billno T001 gives the key mc.tenant.T001.i18n.language.
        String key = "mc.tenant." + tenant.getString("billno") + ".i18n.language";
        try {
            zookeeperSender.setCommonPropData(key, languages.toJSONString());
        } catch (Exception e) {
            // The full stack trace is both logged and carried as an argument of the KDException
            // (code 609), whose message names the key.
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(errorStack);
            throw new KDException(new ErrorCode(String.valueOf(609), String.format("语言%s发布zk失败", key)),
                    new Object[]{errorStack});
        }
    }
}
