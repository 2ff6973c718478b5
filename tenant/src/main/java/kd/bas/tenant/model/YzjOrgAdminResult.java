/*
 * Wrapper whose data list stays null until set, so callers must check before iterating.
 */
package kd.bas.tenant.model;

import java.util.List;

/**
 * 云之家接口返回结果，data 为 YzjOrgAdmin 列表
 */
public class YzjOrgAdminResult {

    private List<YzjOrgAdmin> data;

    public List<YzjOrgAdmin> getData() {
        return data;
    }

    public void setData(List<YzjOrgAdmin> data) {
        this.data = data;
    }
}
