/*
 * Creates and caches started Curator clients, one per connection URL string. getZKClient is the
 * only entry point: it reuses a cached client while it is STARTED and otherwise builds, authorises
 * and starts a new one. createClient splits the URL into the server list and the query, and
 * getParam reads user and password from that query.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.LoggerBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;

/**
 * zk客户端工厂，同一地址共用一个已启动的客户端
 * 地址格式：ip:port[,ip:port][/rootPath][/?user=xx&password=xx]
 */
public class ZooKeeperFactory {

    private static final Logger logger = LoggerBuilder.gotLogger(ZooKeeperFactory.class);

    private static final int SESSION_TIMEOUT = 60 * 1000;

    private static final int CONNECTION_TIMEOUT = 6 * 1000;

    /**
     * Keyed by the full URL string, so two URLs that differ only in spelling or parameter order
     * get separate clients.
     */
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private ZooKeeperFactory() {
    }

    public static CuratorFramework getZKClient(String zkUrl) {
        // compute runs atomically per key, so concurrent callers with the same URL cannot both
        // start a client; a cached client in any state other than STARTED is replaced by a new
        // one.
        return CLIENTS.compute(zkUrl, (url, client) -> {
            if (client != null && client.getState() == CuratorFrameworkState.STARTED) {
                return client;
            }
            return createClient(url);
        });
    }

    private static CuratorFramework createClient(String zkUrl) {
        // 地址中"/"之后为根路径及认证参数
        int index = zkUrl.indexOf('/');
        // For "h1:2181,h2:2181/root/?user=u&password=p" the server list is "h1:2181,h2:2181"; a
        // URL without "/" is used whole.
        String servers = index < 0 ? zkUrl : zkUrl.substring(0, index);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(servers)
                .sessionTimeoutMs(SESSION_TIMEOUT)
                .connectionTimeoutMs(CONNECTION_TIMEOUT)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3));
        String user = getParam(zkUrl, "user");
        String password = getParam(zkUrl, "password");
        // Digest authorisation is added only when both user and password are non-empty.
        if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
            builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        client.start();
        logger.info("zookeeper client started, servers:{}", servers);
        return client;
    }

    /**
     * 密码在最后，可含任意字符
     */
    private static String getParam(String zkUrl, String name) {
        int index = zkUrl.indexOf('?');
        if (index < 0) {
            return null;
        }
        // Prefixing "&" lets the first parameter match the same "&name=" pattern as the later
        // ones.
        String query = "&" + zkUrl.substring(index + 1);
        int start = query.indexOf("&" + name + "=");
        if (start < 0) {
            return null;
        }
        String value = query.substring(start + name.length() + 2);
        // Except for password, the value stops at the next "&"; password takes the rest of the
        // string, so for "?user=u&password=a&b" user is "u" and password is "a&b".
        return "password".equals(name) || value.indexOf('&') < 0 ? value : value.substring(0, value.indexOf('&'));
    }
}
