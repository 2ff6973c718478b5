package kd.bas.tenant.service.interfaces;

import java.util.List;

import kd.bas.tenant.model.YzjOrg;
import kd.bas.tenant.model.YzjOrgAdmin;
import kd.bas.tenant.model.YzjPartJob;
import kd.bas.tenant.model.YzjPerson;
import kd.bas.tenant.model.YzjPersonSuperior;

/**
 * 云之家提供同步接口
 */
public interface IYzjService {

    /**
     * HTTP-请求处理成功编码
     */
    int HTTP_OK = 200;

    /**
     * 分批查询，每批查询数量
     */
    int EACH_COUNT = 1000;

    /**
     * 云之家获取组织信息
     */
    String YZJ_ORG_GETALL = "/openaccess/input/dept/getall";

    /**
     * 云之家获取人员信息
     */
    String YZJ_USER_GETALL = "/openaccess/input/person/getall";

    /**
     * 云之家获取部门负责人
     */
    String YZJ_ORG_GETADMIN = "/openaccess/input/company/queryOrgAdmins";

    /**
     * 云之家-人员兼职信息
     */
    String YZJ_USER_GETPARTJOB = "/openaccess/input/company/queryPartTimeJobs";

    /**
     * 云之家-人员兼职信息(私有云)
     */
    String YZJ_USER_GETPARTJOB_PRIVATE = "/openaccess/input/person/getallcasvir";

    /**
     * 云之家-人员直接上级信息
     */
    String YZJ_USER_QUERYRELATIONS = "/openaccess/input/company/queryRelations";

    /**
     * 获取所有部门
     */
    List<YzjOrg> getAllOrg();

    /**
     * 获取所有部门负责人
     */
    List<YzjOrgAdmin> getAllOrgAdmin();

    /**
     * 获取所有人员信息
     */
    List<YzjPerson> getAllUser();

    /**
     * 获取所有人员兼职信息
     */
    List<YzjPartJob> getAllUserPartJob();

    /**
     * 获取所有人员查询直接上级信息
     */
    List<YzjPersonSuperior> getAllUserSuperior();

}
