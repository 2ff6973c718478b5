/*
 * Checks that the cluster's service answers for its data centers. The constructor resolves data
 * center ids from the cluster's enabled ones when the param string is blank, and otherwise parses
 * them from that string. validate walks every child type of the ENVIRONMENT type but acts only on
 * the one coded "access_token". That check records an error when there are no data centers,
 * success when the alive check returns normally, or an error whose code is mapped from a thrown
 * KDException.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;

/**
 * 环境校验
 *
 */
public class EnvironmentValidator extends AbstractValidator {

    long clusterId;

    String serviceUrl;

    /**
     * Ids grouped by string key, passed unchanged to checkCosmicIsAlive; emptiness of the map
     * drives the MC-001-005 branch.
     */
    Map<String, Set<Long>> dcIds;

    public EnvironmentValidator( UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.ENVIRONMENT);
        this.clusterId = param.getClusterId();
        this.serviceUrl = param.getServiceUrl();
        String strDcIds = param.getStrDcIds();
        if (StringUtils.isBlank(strDcIds)) {
            dcIds = EnvironmentService.getEnableDC(clusterId);
        } else {
            dcIds = DataCenterService.sortDCIds(strDcIds);
        }
    }

    @Override
    public List<ValidateResult> validate() {
        List<ValidateResult> results = new ArrayList<>(validateChildTypeSize);
        for (ValidateChildType childType : validateChildTypes) {
            String code = childType.getCode();
            updateProgressDesc(childType);
            if (StringUtils.equals(code, "access_token")) {
                try {
                    if (dcIds.isEmpty()) {
                        error(results, childType, new ErrorCode("MC-001-005", "集群下无启用数据中心。"));
                    } else {
                        MserviceApiUtil.checkCosmicIsAlive(serviceUrl, dcIds);
                        success(results, childType);
                    }
                } catch (KDException ex) {
                    // The exception's code string is parsed to an int and mapped by getErrorCode,
                    // while its message becomes the error text.
                    int exceptionCode = Integer.parseInt(ex.getErrorCode().getCode());

                    String errorCode = getErrorCode(exceptionCode);

                    error(results, childType, new ErrorCode(errorCode, ex.getMessage()));

                }
                // Progress advances only for the access_token type; other child types get neither
                // a result nor a progress step.
                updateProgress();
            }

        }

        return results;
    }

    /**
     * 903 maps to MC-001-002, 904 to MC-001-003 and 634 to MC-001-004; any other code, for example
     * 500, falls to MC-001-001.
     */
    private String getErrorCode(int code) {
        final String errorCode;

        switch (code) {
            case 903:
                errorCode = "MC-001-002";
                break;
            case 904:
                errorCode = "MC-001-003";
                break;
            case 634:
                errorCode = "MC-001-004";
                break;
            default:
                errorCode = "MC-001-001";
        }
        return errorCode;
    }

}
