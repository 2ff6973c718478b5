/*
 * Immutable description of one operation call on a cloud platform: the endpoint URL, whether it is
 * sent as POST, the HTTP headers and the naming fields that identify the target. All values are
 * fixed in the constructor and read through getters.
 */
package kd.bos.mc.upgrade;

import org.apache.http.Header;

/**
 * 金蝶云平台的一个运维操作接口
 */
public class KdCloudOperationInfo {

    private final String url;
    private final boolean post;
    /**
     * The array is stored and returned as given, so later changes by the caller show through.
     */
    private final Header[] headers;
    private final String cname;
    private final String pid;
    private final String region;
    private final String operation;
    private final String clusterName;

    public KdCloudOperationInfo(String url, boolean post, Header[] headers, String cname, String pid,
                                String region, String operation, String clusterName) {
        this.url = url;
        this.post = post;
        this.headers = headers;
        this.cname = cname;
        this.pid = pid;
        this.region = region;
        this.operation = operation;
        this.clusterName = clusterName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public String getCname() {
        return cname;
    }

    public String getPid() {
        return pid;
    }

    public String getRegion() {
        return region;
    }

    public String getClusterName() {
        return clusterName;
    }
}
