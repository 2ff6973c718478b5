/*
 * Fetches departments, department heads, people, part-time jobs and direct superiors from the
 * cloud API using one set of sync parameters. Every request goes through Utils.post with the
 * shared syncParam, and each JSON reply is cast to a result type whose data list is collected.
 * Department heads, people and superiors are paged in batches of EACH_COUNT, and failures are
 * rethrown. Departments and part-time jobs take a single request, and their failures are only
 * logged. Subclasses can swap the part-time job endpoint by overriding getPartJobApi.
 */
package kd.bas.tenant.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.YzjOrg;
import kd.bas.tenant.model.YzjOrgAdmin;
import kd.bas.tenant.model.YzjOrgAdminResult;
import kd.bas.tenant.model.YzjOrgResult;
import kd.bas.tenant.model.YzjPartJob;
import kd.bas.tenant.model.YzjPartJobResult;
import kd.bas.tenant.model.YzjPerson;
import kd.bas.tenant.model.YzjPersonResult;
import kd.bas.tenant.model.YzjPersonSuperior;
import kd.bas.tenant.model.YzjPersonSuperiorResult;
import kd.bas.tenant.service.interfaces.IYzjService;
import kd.bas.tenant.utils.Utils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 云之家公有云上获取人员组织信息实现
 */
public class YzjPublicCloudService implements IYzjService {

    private static final Logger LOGGER = Logger.getLogger(YzjPublicCloudService.class);

    /**
     * Every request this service sends uses these parameters, so replacing them through the setter
     * changes the target of later calls.
     */
    private SyncParam syncParam;

    public YzjPublicCloudService(SyncParam syncParam) {
        this.syncParam = syncParam;
    }

    public SyncParam getSyncParam() {
        return syncParam;
    }

    public void setSyncParam(SyncParam syncParam) {
        this.syncParam = syncParam;
    }

    @Override
    public List<YzjOrg> getAllOrg() {
        LOGGER.info("获取云之家组织信息");
        // 返回结果
        List<YzjOrg> yzjOrgList = new ArrayList<>();
        // 接口请求参数
        Map<String, Object> param = null;
        // http请求返回结果
        String res = null;
        try {
            // A single request with no parameters fetches all departments, with no paging.
            res = Utils.post(syncParam, YZJ_ORG_GETALL, param);
            if (StringUtils.isBlank(res)) {
                return yzjOrgList;
            }
            YzjOrgResult yzjOrgResult = (YzjOrgResult) JSONUtils.cast(res, YzjOrgResult.class, true);
            List<YzjOrg> dataList = yzjOrgResult.getData();
            if (dataList == null || dataList.isEmpty()) {
                return yzjOrgList;
            }
            yzjOrgList.addAll(dataList);
        } catch (Exception e) {
            // On failure the error is only logged and the list is still returned. The list is
            // empty in that case, because data is added only after a successful parse.
            LOGGER.error(e.getMessage());
        }
        return yzjOrgList;
    }

    /**
     * Collects department heads across all pages. The result is empty when the first reply is
     * blank or carries no data.
     */
    @Override
    public List<YzjOrgAdmin> getAllOrgAdmin() {
        LOGGER.info("获取云之家组织负责人信息");
        // 返回结果
        List<YzjOrgAdmin> adminList = new ArrayList<>();
        // 接口请求参数
        Map<String, Object> param;
        // http请求返回结果
        String res;
        // 分批查询，开始位置
        int beginIndex = 0;
        try {
            // Each pass requests one page starting at beginIndex, and the loop ends only on a
            // blank reply or an empty page. With pages of 1000, 1000 and 500 rows followed by an
            // empty one, four requests go out, with begin set to 0, 1000, 2000 and 3000.
            while (true) {
                param = new HashMap<>();
                param.put("begin", beginIndex);
                param.put("count", EACH_COUNT);
                res = Utils.post(syncParam, YZJ_ORG_GETADMIN, param);
                if (StringUtils.isBlank(res)) {
                    return adminList;
                }
                YzjOrgAdminResult yzjOrgAdminResult = (YzjOrgAdminResult) JSONUtils.cast(res, YzjOrgAdminResult.class,
                    true);
                List<YzjOrgAdmin> dataList = yzjOrgAdminResult.getData();
                if (dataList == null || dataList.isEmpty()) {
                    return adminList;
                }
                adminList.addAll(yzjOrgAdminResult.getData());
                // The offset advances by the requested batch size, not by the number of rows
                // actually received.
                beginIndex += EACH_COUNT;
            }
        } catch (Exception e) {
            // An exception is logged and rethrown, so no partial list is returned.
            LOGGER.info("获取云之家组织负责人信息失败：" + e.getMessage());
            throw new RuntimeException("获取云之家组织负责人信息失败：" + e.getMessage(), e);
        }
    }

    @Override
    public List<YzjPerson> getAllUser() {
        LOGGER.info("获取云之家人员信息");
        // 返回结果
        List<YzjPerson> userList = new ArrayList<>();
        // 接口请求参数
        Map<String, Object> param;
        // http请求返回结果
        String res;
        // 分批查询，开始位置
        int beginIndex = 0;
        try {
            // Same paging as getAllOrgAdmin: offsets step by EACH_COUNT until a blank reply or an
            // empty page ends the loop.
            while (true) {
                param = new HashMap<>();
                param.put("begin", beginIndex);
                param.put("count", EACH_COUNT);
                res = Utils.post(syncParam, YZJ_USER_GETALL, param);
                if (StringUtils.isBlank(res)) {
                    return userList;
                }
                YzjPersonResult yzjPersonList = (YzjPersonResult) JSONUtils.cast(res, YzjPersonResult.class, true);
                List<YzjPerson> dataList = yzjPersonList.getData();
                if (dataList == null || dataList.isEmpty()) {
                    return userList;
                }
                userList.addAll(yzjPersonList.getData());
                beginIndex += EACH_COUNT;
            }
        } catch (Exception e) {
            // An exception is logged and rethrown, so no partial list is returned.
            LOGGER.error("获取人员数据失败：" + e.getMessage());
            throw new RuntimeException("获取人员数据失败：" + e.getMessage(), e);
        }
    }

    @Override
    public List<YzjPartJob> getAllUserPartJob() {
        LOGGER.info("获取云之家人员兼职信息");
        // 返回结果
        List<YzjPartJob> partJobList = new ArrayList<>();
        // 接口请求参数
        Map<String, Object> param = null;
        // http请求返回结果
        String res = null;
        try {
            // The endpoint comes from getPartJobApi, so a subclass can redirect this single,
            // unpaged request.
            res = Utils.post(syncParam, getPartJobApi(), param);
            YzjPartJobResult yzjPartJobList = (YzjPartJobResult) JSONUtils.cast(res, YzjPartJobResult.class, true);
            List<YzjPartJob> dataList = yzjPartJobList.getData();
            if (dataList == null || dataList.isEmpty()) {
                return partJobList;
            }
            partJobList.addAll(dataList);
        } catch (Exception e) {
            // Failures here are logged and swallowed, so callers get an empty list instead of an
            // exception. The paged methods behave differently and rethrow.
            LOGGER.error("获取云之家人员兼职信息失败: " + e.getMessage());
        }
        return partJobList;
    }

    /**
     * Hook for the part-time job endpoint; the private-cloud subclass overrides it.
     */
    public String getPartJobApi() {
        return YZJ_USER_GETPARTJOB;
    }

    @Override
    public List<YzjPersonSuperior> getAllUserSuperior() {
        LOGGER.info("获取云之家人员直接上级信息");
        // 返回结果
        List<YzjPersonSuperior> userSuperiorList = new ArrayList<>();
        // 接口请求参数
        Map<String, Object> param;
        // http请求返回结果
        String res;
        // 分批查询，开始位置
        int beginIndex = 0;
        try {
            // Paging works as in getAllOrgAdmin. An exception is logged and rethrown.
            while (true) {
                param = new HashMap<>();
                param.put("begin", beginIndex);
                param.put("count", EACH_COUNT);
                res = Utils.post(syncParam, YZJ_USER_QUERYRELATIONS, param);
                if (StringUtils.isBlank(res)) {
                    return userSuperiorList;
                }
                YzjPersonSuperiorResult result = (YzjPersonSuperiorResult) JSONUtils.cast(res,
                    YzjPersonSuperiorResult.class, true);
                List<YzjPersonSuperior> dataList = result.getData();
                if (dataList == null || dataList.isEmpty()) {
                    return userSuperiorList;
                }
                userSuperiorList.addAll(result.getData());
                beginIndex += EACH_COUNT;
            }
        } catch (Exception e) {
            LOGGER.error("获取人员直接上级失败：" + e.getMessage());
            throw new RuntimeException("获取人员直接上级失败：" + e.getMessage(), e);
        }
    }

}
