/*
 * Checks that the cluster's components are reachable before an upgrade. validate runs every
 * COMPONENT child check against one shared ComponentStatusHelper. ZooKeeper is checked for any
 * server type. Redis and the message queue are checked only on a LINUX server type without
 * lightweight deployment, and otherwise count as success unchecked. Any exception becomes a Failed
 * result with an MC-005 code, and progress advances once per child type either way.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.enums.ServerType;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.ComponentStatusHelper;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;

import org.slf4j.Logger;

public class ComponentValidator extends AbstractValidator {

    private static final Logger logger = LoggerBuilder.gotLogger(ComponentValidator.class);

    boolean isLinuxServer;
    boolean isLightWeightDeploy;
    long clusterId;

    protected ComponentValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.COMPONENT);
        this.clusterId = param.getClusterId();
        // NGINX and WINDOW server types both count as not Linux here.
        this.isLinuxServer = param.getServerType() == ServerType.LINUX.getCode();
        this.isLightWeightDeploy = param.isLightWeightDeploy();
    }

    @Override
    public List<ValidateResult> validate() {
        List<ValidateResult> results = new ArrayList<>(this.validateChildTypeSize);

        // One helper serves all child checks of this run.
        ComponentStatusHelper checker = new ComponentStatusHelper(clusterId);

        this.validateChildTypes.forEach((childType) -> {
            checkStatus(results, checker, childType);
        });

        return results;
    }

    private void checkStatus(List<ValidateResult> results, ComponentStatusHelper checker, ValidateChildType type) {
        // Stays empty if the exception comes before a case assigns it, such as from
        // updateProgressDesc or an unlisted type. The code is then "MC-005-".
        String errorCodeNum = "";
        try {
            this.updateProgressDesc(type);
            switch (type) {
                case COMPONENT_ZOOKEEPER_CONNECT:
                    errorCodeNum = "001";
                    checker.checkZookeeperStatus();
                    break;
                case COMPONENT_REDIS_CONNECT:
                    if (this.isLinuxServer && !this.isLightWeightDeploy){
                        errorCodeNum = "002";
                        checker.checkRedisStatus();
                    }
                    break;
                case COMPONENT_MESSAGE_QUEUE_CONNECT:
                    if (this.isLinuxServer && !this.isLightWeightDeploy){
                        errorCodeNum = "003";
                        checker.checkMQStatus();
                    }
                    break;
                default:
                    break;
            }

            // Also reached when Redis or MQ checks are skipped, or when the type falls to default,
            // so those report success.
            this.success(results, type);
        } catch (Exception ex) {
            logger.error("{}校验异常，{}", type.getName(), ex.getMessage(), ex);
            String message = String.format("%s校验异常，%s", type.getName(), ex.getMessage());
            //校验异常错误码：MC-005-编号
            ErrorCode errorCode = new ErrorCode(String.format("MC-005-%s", errorCodeNum), message, URL_COMMUNITY);
            this.error(results, type, errorCode);
        } finally {
            // Runs in finally so a failed check still advances progress.
            this.updateProgress();
        }
    }

}
