/*
 * List-page plugin that, when the page binds data, rebuilds route-key records from the "routes"
 * array of the tpl.json resource. Each route's "key" is a DB key number. These numbers are
 * resolved to DB key ids, and the existing route-key records are loaded by those ids. Each route
 * then either updates its matching record or creates a new one, and all records are saved in one
 * batch inside a new transaction. A static hash of the last synced JSON, shared by every instance
 * in the JVM, lets later page loads skip the work. Errors are logged and recorded in the operation
 * log without stopping the page from loading.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 路由key列表插件，根据tpl.json更新路由表数据
 */
public class RouteKeyListPlugin extends AbstractBasePlugIn {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(RouteKeyListPlugin.class);

    /**
     * 已同步的tpl.json的hash值。 同步成功后页面再次加载时不再重复执行。
     */
    private static int TPL_JSON_HASH = 0;

    @Override
    public void beforeBindData(EventObject e) {

        // 0 means no sync has completed yet. Once the hash is set, every later load returns here
        // without reading tpl.json again.
        if (TPL_JSON_HASH != 0) {
            // 只执行一次。
            return;
        }

        try {
            // The loading indicator is hidden in finally, so a failure cannot leave it showing.
            getView().showLoading(new LocaleString("更新路由表数据..."));
            updateRouteKeys();
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            Tools.addLog("routekey_entity", "更新路由表数据", "执行失败：" + ex.getMessage());
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * 更新路由表数据。 完全根据配置重新生成一遍。
     *
     * @throws Exception
     */
    private void updateRouteKeys() throws Exception {

        JSONObject src = MCProperties.getResource(this.getClass(), "tpl.json");

        // 看看文件是否有变化
        if (src.hashCode() == TPL_JSON_HASH) {
            // 配置文件无变化，就不执行了
            return;
        }

        // Without a "routes" entry nothing is written and the hash stays unset, so the check runs
        // again on the next load.
        if (Objects.isNull(src.get("routes"))) {
            // 配置错，或者没有路由表数据要更新
            return;
        }

        // The batch runs in its own new transaction; an exception marks it for rollback and is not
        // propagated to beforeBindData.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                updateRouteKeys(src);
                // This is set only after the save call returns. A thrown save skips it, so the
                // sync is tried again on the next load.
                TPL_JSON_HASH = src.hashCode();
            } catch (Exception ex) {
                tx.markRollback();
            }
        }
    }

    /**
     * 更新路由表数据。 完全根据配置重新生成一遍。
     */
    private void updateRouteKeys(JSONObject src) {

        JSONArray routes = src.getJSONArray("routes");

        // Collects the DB key numbers in route order; duplicates are kept.
        JSONArray dbKeyNumbers = new JSONArray(routes.size());

        for (Object r : routes) {
            JSONObject route = (JSONObject) r;
            dbKeyNumbers.add(route.getString("key"));
        }

        Map<String, Long> numberIdMap = DbKeyService.getNumberIdMap(dbKeyNumbers);

        // Existing route-key records are fetched by the resolved ids and indexed by their dbkey
        // field for the lookup below.
        DynamicObject[] routeKeys = DbKeyService.getRouteKeys(numberIdMap.values());
        Map<Long, DynamicObject> routeKeyMap = new HashMap<Long, DynamicObject>(routeKeys.length);

        for (DynamicObject routeKey : routeKeys) {
            routeKeyMap.put(routeKey.getLong("dbkey"), routeKey);
        }

        List<DynamicObject> data = new ArrayList<DynamicObject>();
        long now = System.currentTimeMillis();

        for (Object r : routes) {

            JSONObject route = (JSONObject) r;
            String dbKeyNumber = route.getString("key");
            Long dbKeyId = numberIdMap.get(dbKeyNumber);

            // A route whose DB key already has a record updates that record in place; otherwise a
            // new record is created for it.
            DynamicObject routeKey = routeKeyMap.get(dbKeyId);
            if (Objects.isNull(routeKey)) {
                routeKey = BusinessDataServiceHelper.newDynamicObject("routekey_entity");

                routeKey.set("dbkey", dbKeyId);
                routeKey.set("createtime", now);
                // New records start with status "C" and enable "1". Existing records keep their
                // own status, enable and createtime.
                routeKey.set("status", "C");
                routeKey.set("enable", "1");
            }
            // Every record, new or existing, gets the same timestamp and the route's "route"
            // value.
            routeKey.set("modifytime", now);
            routeKey.set("routekey", route.get("route"));
            data.add(routeKey);
        }

        // Route-key records whose DB keys are not listed in tpl.json are not loaded and stay
        // untouched.
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
    }

}
