/*
 * Service layer of the self-upgrade. It reads the current version through SelfParamsHelper and
 * triggers the missing-table repair only when no repair record exists yet. It also sends an
 * upgrade to the BOS service MQDeployService.deployMC. genUpgradeParams builds that request from a
 * DM: a type "u" envelope around a string map of package fields. The response is checked for null
 * and for its success flag before its "data" part is wrapped in a DMResponse.
 */
package kd.bos.mc.upgrade.self;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.web.DispatchServiceHelper;

import org.slf4j.Logger;

/**
 * description: 自升级,升级接口服务<br>
 */
public class SelfUpgradeService {

    private static final Logger logger = LoggerBuilder.gotLogger(SelfUpgradeService.class);

    private long updateId;
    private SelfParamsHelper paramsHelper;
    private ProfileParser parser;

    public SelfUpgradeService(long updateId) {
        this.updateId = updateId;
        this.paramsHelper = SelfParamsHelper.getInstance();
        this.parser = new ProfileParser();
    }

    /**
     * 版本信息获取
     * @return 版本信息
     */
    public String getVersion() {
        return paramsHelper.getVersion();
    }

    /**
     * 升级流程
     * @param dm 安装介质
     * @return 自部署状态
     */
    public DMResponse invokeUpgrade(DM dm) {
        Map<String, Object> params = genUpgradeParams(dm);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[] { params });
        logger.info("upgrade DM content:{}", JSON.toJSONString(result));

        // A null response and a response with success false both become a KDException with code
        // 609. The second message includes the whole response JSON for diagnosis.
        if (result == null) {
            ErrorCode error = new ErrorCode(String.valueOf(609), "mservice执行升级出错:请求接口返回数据为空！");
            throw new KDException(error, new Object[0]);
        }
        boolean isSuccess = (Boolean) result.get("success");
        if (!isSuccess) {
            ErrorCode error = new ErrorCode(String.valueOf(609), "mservice执行升级出错:" + JSON.toJSONString(result));
            throw new KDException(error, new Object[0]);
        }
        // "data" is serialised and parsed again, so DMResponse always receives a JSONObject,
        // whatever map type the remote call returned.
        return new DMResponse(JSON.parseObject(JSON.toJSONString(result.get("data"))));
    }

    /**
     * 执行升级 Mservice 参数组装
     * @param dm 安装介质
     */
    public static Map<String, Object> genUpgradeParams(DM dm) {
        Map<String, Object> params = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        args.put("dmurl", dm.getDmUrl());
        args.put("ver", dm.getVer());
        args.put("productName", dm.getProductName());
        args.put("isv", dm.getIsv());
        // The md5 field is filled from the DM's getSecret value.
        args.put("md5", dm.getSecret());
        args.put("unzip", "false");
        args.put("productNumber", dm.getProductNumber());
        // Category is sent as the string form of the ALL upgrade model's int value.
        args.put("category", Integer.toString(UpgradeModel.ALL.getIntValue()));

        params.put("type", "u");
        params.put("params", args);
        return params;
    }

    /**
     * 缺失bos表修复
     */
    public boolean repairMissingTables() {
        // The repair runs only when no execution record exists. Otherwise the method returns true
        // without touching the database schema.
        if (!paramsHelper.hasExecutedRepairScript()) {
            return paramsHelper.executeRepairScript();
        }
        return true;
    }
}
