/*
 * Publishes the monitor database connection settings of one environment to a ZooKeeper node. The
 * constructor loads the environment's monitor data source and checks that its instance and
 * database can be reached and that the database passes a procedure check. It then fills the fields
 * that deploy2Zk serializes as JSON. deploy2Zk writes the JSON only when it differs from what the
 * node already holds, and it logs publish failures instead of throwing them.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.DbType;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MonitorDeployHelper {

    private static final Logger logger = LoggerBuilder.gotLogger(MonitorDeployHelper.class);

    /**
     * Appended after the ZooKeeper root path and the environment number to form the full node
     * path.
     */
    private static final String NODE = "/runtime/monitor/config/dbConfig";

    private String envNum;

    private String dbName;

    private Integer dbTypeCode;

    private String ip;

    private Integer port;

    private String dbType;

    private String userName;

    private String psd;

    private DefaultZookeeperSender zookeeperSender;

    /**
     * True when the environment has no monitordb entry; deploy2Zk then does nothing but log a
     * warning.
     */
    private boolean isEmpty;

    public MonitorDeployHelper(DefaultZookeeperSender zookeeperSender) {
        this.envNum = zookeeperSender.getEnvNum();
        DynamicObject monitorDbInfo = EnvironmentService.getMonitorDbInfo(envNum);
        DynamicObject db = DynamicObjectUtils.getDynamicObject(monitorDbInfo, "monitordb");
        this.zookeeperSender = zookeeperSender;
        if (Objects.nonNull(db)) {
            // dbName must be set before isConnectable, which checks it first and uses it for the
            // database checks.
            this.dbName = DynamicObjectUtils.getString(monitorDbInfo, "dbinstance");
            isConnectable(db);
            // The stored database type name is mapped to its numeric ksql type, and dbType then
            // holds the enum name for that code.
            dbTypeCode = MCDBType.getByDbName(db.getString("dbtype")).getKsType();
            ip = db.getString("ip");
            port = db.getInt("port");
            dbType = DbType.getName(dbTypeCode);
            userName = db.getString("username");
            psd = db.getString("password");
            this.isEmpty = false;
        } else {
            this.isEmpty = true;
        }
    }

    public void deploy2Zk() {
        // 判空
        if (this.isEmpty) {
            logger.warn("未配置monitor数据源信息.");
            return;
        }

        // Plain concatenation, so for example the root "/kd/" with environment "dev" gives
        // "/kd/dev/runtime/monitor/config/dbConfig".
        String key = zookeeperSender.getZkRootPath() + this.envNum + NODE;
        JSONObject confJson = getConfJson();
        String value = confJson.toJSONString();
        try {
            // The current node content is parsed, and the node is rewritten only if checkModify
            // sees a difference.
            String dataOrDefault = zookeeperSender.getDataOrDefault(key);
            JSONObject oldData = JSONObject.parseObject(dataOrDefault);
            if (checkModify(oldData)) {
                zookeeperSender.setData(key, value);
            }
        } catch (Exception e) {
            // 日志中不输出密码
            JSONObject logJson = (JSONObject) confJson.clone();
            logJson.remove("password");
            ErrorCode error = new ErrorCode(String.valueOf(609),
                    String.format("monitor数据库配置信息[%s]发布失败", logJson));
            logger.error(error.getMessage(), e);
        }
    }

    public String getDbName() {
        return dbName;
    }

    private JSONObject getConfJson() {
        JSONObject confJson = new JSONObject();
        confJson.put("dbName",dbName);
        confJson.put("dbType",dbTypeCode);
        confJson.put("enumDbType",dbType);
        confJson.put("ip",ip);
        confJson.put("port",port);
        confJson.put("userName",userName);
        confJson.put("password",psd);
        // isModify is always written as true and is not among the fields checkModify compares.
        confJson.put("isModify", true);
        return confJson;
    }

    private boolean checkModify(JSONObject oldData) {
        // deploy2Zk calls this only when isEmpty is false, so this branch is taken exactly when
        // there is no old data.
        if (Objects.isNull(oldData) ^ isEmpty) {
            return true;
        }
        if (Objects.isNull(oldData)) {
            return true;
        }
        String oldName = oldData.getString("dbName");
        Integer oldType = oldData.getInteger("dbType");
        String oldEnumDbType = oldData.getString("enumDbType");
        String oldIp = oldData.getString("ip");
        Integer oldPort = oldData.getInteger("port");
        String oldUserName = oldData.getString("userName");
        String oldPsd = oldData.getString("password");
        // Any difference in the seven connection fields, including the password, counts as a
        // change; for example, only a new port makes this return true.
        return !Objects.equals(oldName, this.dbName) || !Objects.equals(oldType, this.dbTypeCode) || !Objects.equals(oldEnumDbType, this.dbType) || !Objects.equals(oldIp, this.ip) || !Objects.equals(oldPort, this.port) || !Objects.equals(oldUserName, this.userName) || !Objects.equals(oldPsd, this.psd);
    }

    private void isConnectable(DynamicObject conn) {
        if (StringUtils.isBlank(dbName)) {
            throw new KDException("monitor配置信息异常，monitor实例名为空");
        }
        String instanceName = conn.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(conn);
        // Both the server instance database and the monitor database must exist before the
        // procedure check runs; otherwise construction fails.
        if (sqlHelper.dbExists(instanceName) && sqlHelper.dbExists(dbName)) {
            try {
                String error = DbExecHelper.checkProcedures(sqlHelper,dbName);
                if(StringUtils.isNotEmpty(error)) {
                    throw new KDException("monitor配置信息异常，" + error);
                }
            }catch (KDException kdException){
               throw kdException;
            }catch (Exception e) {
                throw new KDException("monitor配置信息异常，" + e.getMessage());
            }
        }else{
            throw new KDException("monitor配置信息异常，无法链接到配置的monitor数据源");
        }
    }
}
