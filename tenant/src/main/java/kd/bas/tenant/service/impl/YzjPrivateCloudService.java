/*
 * Reuses the public-cloud fetching logic for private deployments. It changes only the part-time
 * job endpoint, and it tags each fetched part-time job with an organization id looked up from the
 * job's department.
 */
package kd.bas.tenant.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.YzjPartJob;

import org.apache.log4j.Logger;

public class YzjPrivateCloudService extends YzjPublicCloudService {

    private static final Logger LOGGER = Logger.getLogger(YzjPrivateCloudService.class);

    public YzjPrivateCloudService(SyncParam syncParam) {
        super(syncParam);
    }

    @Override
    public List<YzjPartJob> getAllUserPartJob() {
        // The inherited method calls getPartJobApi, so this request goes to the private endpoint
        // returned below.
        List<YzjPartJob> partJobList = super.getAllUserPartJob();
        if (partJobList == null) {
            LOGGER.debug("无兼职人员信息");
            return new ArrayList<>(0);
        }
        Map<String, String> orgDepIdMap = this.getSyncParam().getOrgDepIdMap();
        for (YzjPartJob partJob : partJobList) {
            // A department that is missing from the map leaves the job's organization id null.
            partJob.setOrgId(orgDepIdMap.get(partJob.getDepartment()));
        }
        return partJobList;
    }

    @Override
    public String getPartJobApi() {
        return "/openaccess/input/person/getallcasvir";
    }

}
