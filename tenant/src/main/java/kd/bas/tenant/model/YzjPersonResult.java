/*
 * Envelope for the person list; data is null until set, and setData keeps the very list passed in.
 */
package kd.bas.tenant.model;

import java.util.List;

/**
 * 云之家接口返回结果，data 为 YzjPerson 列表
 */
public class YzjPersonResult {

    private List<YzjPerson> data;

    public List<YzjPerson> getData() {
        return data;
    }

    public void setData(List<YzjPerson> data) {
        this.data = data;
    }
}
