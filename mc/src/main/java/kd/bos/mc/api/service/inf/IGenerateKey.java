package kd.bos.mc.api.service.inf;

import kd.bos.entity.api.ApiResult;
import kd.bos.mc.common.entity.pojo.DataKeyDTO;

/**
 * 密钥管理接口
 */
public interface IGenerateKey {

    /**
     * 生成数据中心公钥
     */
    ApiResult generatePublicKey(String tenantNumber, long dcId);

    /**
     * 获取工作密钥
     */
    ApiResult generateDataKey(DataKeyDTO dataKeyDTO);
}
