/*
 * Picks the service implementation that fetches organization and personnel data, based on the
 * cloud URL in the sync parameters. The chosen service keeps those parameters for all of its
 * requests.
 */
package kd.bas.tenant.service;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.service.impl.YzjPrivateCloudService;
import kd.bas.tenant.service.impl.YzjPublicCloudService;
import kd.bas.tenant.service.interfaces.IYzjService;
import kd.bas.tenant.utils.Consts;

import org.apache.commons.lang3.StringUtils;

/**
 * 云之家数据转换类工厂
 */
public class YzjServiceFactory {

    /**
     * 根据同步参数中的云之家URL地址，获取对应的数据转换实现
     * @param syncParam 信息同步参数
     * @return 对应的云之家数据转换实现类
     */
    public static IYzjService getService(SyncParam syncParam) {
        String url = syncParam.getYzjUrl();
        // A non-blank URL in which the public domain name is not found past its first character
        // gets the private-cloud service. A blank URL gets the public one.
        if (!StringUtils.isBlank(url) && url.indexOf(Consts.YZJ_PUBLIC_DOMAIN_NAME) <= 0) {
            return new YzjPrivateCloudService(syncParam);
        } else {
            return new YzjPublicCloudService(syncParam);
        }
    }

}
