/*
 * Turns a database connection record into host and port pairs and joins them into a
 * comma-separated host:port string; cluster connections read every entry row, others the single ip
 * and port.
 */
package kd.bos.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数据库服务地址(主机与端口)。数据库连接为主备(iscluster)时取地址分录 entryentity(ips, ports), 否则取 ip 与 port
 */
public class MCDBAddress {

    private final String host;
    private final int port;

    public MCDBAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * 如 127.0.0.1:3306,127.0.0.2:3306
     */
    public static String getUrls(List<MCDBAddress> addresses) {
        // An empty list gives an empty string.
        return addresses.stream().map(a -> a.getHost() + ":" + a.getPort()).collect(Collectors.joining(","));
    }

    public static String getUrls(DynamicObject dbConnection) {
        return getUrls(getAddresses(dbConnection));
    }

    /**
     * Rows keep their order; each row reads ips as the host and ports as the port.
     */
    public static List<MCDBAddress> getAddresses(DynamicObjectCollection rows) {
        List<MCDBAddress> addresses = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            addresses.add(new MCDBAddress(row.getString("ips"), row.getInt("ports")));
        }
        return addresses;
    }

    public static List<MCDBAddress> getAddresses(DynamicObject dbConnection) {
        // The iscluster flag alone decides the source, so a cluster record with no entry rows
        // yields an empty list.
        if (dbConnection.getBoolean("iscluster")) {
            return getAddresses(dbConnection.getDynamicObjectCollection("entryentity"));
        }
        List<MCDBAddress> addresses = new ArrayList<>(1);
        addresses.add(new MCDBAddress(dbConnection.getString("ip"), dbConnection.getInt("port")));
        return addresses;
    }
}
