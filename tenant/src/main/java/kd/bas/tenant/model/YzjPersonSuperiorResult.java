/*
 * Envelope for a list of YzjPersonSuperior entries in data; it holds whatever list setData
 * receives and is null until then.
 */
package kd.bas.tenant.model;

import java.util.List;

/**
 * 云之家接口返回结果，data 为 YzjPersonSuperior 列表
 */
public class YzjPersonSuperiorResult {

    private List<YzjPersonSuperior> data;

    public List<YzjPersonSuperior> getData() {
        return data;
    }

    public void setData(List<YzjPersonSuperior> data) {
        this.data = data;
    }
}
