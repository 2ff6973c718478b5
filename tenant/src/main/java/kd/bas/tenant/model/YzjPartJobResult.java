/*
 * Holds the part-time job list in data, which is null until setData runs.
 */
package kd.bas.tenant.model;

import java.util.List;

/**
 * 云之家接口返回结果，data 为 YzjPartJob 列表
 */
public class YzjPartJobResult {

    private List<YzjPartJob> data;

    public List<YzjPartJob> getData() {
        return data;
    }

    public void setData(List<YzjPartJob> data) {
        this.data = data;
    }
}
