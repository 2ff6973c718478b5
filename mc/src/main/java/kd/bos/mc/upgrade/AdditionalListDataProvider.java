/*
 * Fills the display columns of each upgrade history row from its statuslog JSON, after the base
 * provider has loaded the page. Rows with no log keep their loaded values.
 */
package kd.bos.mc.upgrade;

import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;

/**
 * 升级历史列表数据：由升级状态日志(statuslog)补充集群、版本、耗时及结果(result: 1成功 0失败 2升级中)
 */
public class AdditionalListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            String log = row.getString("statuslog");
            if (StringUtils.isEmpty(log)) {
                continue;
            }
            JSONObject statusLog = JSON.parseObject(log);
            row.set("envnumber", statusLog.getString("envNum"));
            row.set("envname", statusLog.getString("envName"));
            row.set("srcversion", statusLog.getString("displaySrcVersion"));
            row.set("desversion", statusLog.getString("displayDstVersion"));
            row.set("products", statusLog.getString("products"));
            // consumingTimeTotal is in milliseconds, and integer division gives whole seconds:
            // 125400 becomes 125. A missing value gives 0.
            row.set("costtime", statusLog.getLongValue("consumingTimeTotal") / 1000);
            String stat = statusLog.getString("stat");
            // Failed and success states override result. Any other state keeps the row's stored
            // result, or "2" when that is null.
            row.set("result", UpgradeStatus.FAILED.getStatus().equals(stat) ? "0"
                    : UpgradeStatus.SUCCESS.getStatus().equals(stat) ? "1" : Objects.toString(row.get("result"), "2"));
        }
        return rows;
    }
}
