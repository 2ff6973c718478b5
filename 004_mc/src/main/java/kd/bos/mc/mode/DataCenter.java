package kd.bos.mc.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据中心
 */
public class DataCenter {

    private Long centerId;
    private long tenantId;
    private String code;
    private String dcName;
    private boolean enable;
    private boolean hasSynchronize;
    private List<DataBase> dataBaseList = new ArrayList<>();

    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isHasSynchronize() {
        return hasSynchronize;
    }

    public void setHasSynchronize(boolean hasSynchronize) {
        this.hasSynchronize = hasSynchronize;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }
}
