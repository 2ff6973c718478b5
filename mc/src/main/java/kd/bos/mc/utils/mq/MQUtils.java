/*
 * Checks that every host:port in a message-queue connection string accepts a TCP connection within
 * CONNECT_TIMEOUT, throwing KDException at the first failure; it returns normally when all
 * connect.
 */
package kd.bos.mc.utils.mq;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 消息队列工具
 */
public class MQUtils {

    private static final Logger logger = LoggerBuilder.gotLogger(MQUtils.class);

    private static final int CONNECT_TIMEOUT = 3000;

    private MQUtils() {
    }

    /**
     * 测试消息队列各节点可连接，地址如：[amqp://user:pwd@]ip:port[,ip:port][/vhost]
     */
    public static void testConnect(String connection) {
        if (StringUtils.isBlank(connection)) {
            throw new KDException("未配置消息队列地址");
        }
        // The scheme part is dropped when present.
        String servers = connection.contains("://") ? StringUtils.substringAfter(connection, "://") : connection;
        // The text is cut at the first "/" or "?", and the "@" prefix makes the credential-free
        // case work. "u:p@h1:5672,h2:5672/vh" gives "h1:5672,h2:5672", and a string with no
        // credentials comes back whole.
        servers = StringUtils.substringAfterLast("@" + servers.split("[/?]")[0], "@");
        // Servers may be separated by commas or semicolons.
        for (String server : servers.split("[,;]")) {
            String[] hostAndPort = server.trim().split(":");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(hostAndPort[0], Integer.parseInt(hostAndPort[1])), CONNECT_TIMEOUT);
            } catch (IOException | RuntimeException e) {
                logger.error("mq connect error, server:{}", server, e);
                throw new KDException(String.format("消息队列[%s]连接失败：%s", server, e.getMessage()));
            }
        }
    }
}
