/*
 * Loads one stored license file record by its id, which arrives as text, so that an earlier
 * license file can be restored.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 历史许可文件(t_mc_license_file_entity: tenantid, number, content, createtime)
 */
public class LicenseFileService {

    /**
     * 取要恢复的许可文件
     */
    public static DynamicObject get4Recover(String licenseFileId) {
        // Long.parseLong throws NumberFormatException for a non-numeric id.
        return BusinessDataServiceHelper.loadSingle(Long.parseLong(licenseFileId), "t_mc_license_file_entity");
    }
}
