/*
 * Drives the mc_redis_entity form through the platform's form host, the way a user would: it fills
 * in the fields, clicks test and then save, prints what the view shows, and queries the stored
 * rows. The mock server exists only when no port argument is given, and it is stopped in finally
 * even if a form step throws.
 */
package example;

import java.net.InetAddress;

import com.github.fppt.jedismock.RedisServer;

import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 管理中心示例: 以平台的方式打开Redis表单, 按命令行填入名称、主机、端口, 测试连接, 保存, 打印界面显示的内容。
 * 未给端口时, 先在127.0.0.1的空闲端口启动一个Redis替身(jedis-mock)。
 */
public class RedisFormExample {

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "cache";
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        // Port 0 lets the operating system choose a free port; getBindPort returns the port it
        // chose.
        RedisServer redis = args.length > 2 ? null : RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
        int port = redis == null ? Integer.parseInt(args[2]) : redis.getBindPort();
        try {
            HostView view = FormHost.open("mc_redis_entity");
            view.setValue("name", name);
            view.setValue("mode", "redis");
            view.setValue("ip", host);
            // Port is set as an int, while the other fields are set as strings.
            view.setValue("port", port);
            view.itemClick("bar_test");
            view.itemClick("bar_save");
            view.shown().forEach(System.out::println);
            System.out.println("saved: " + QueryServiceHelper.query("mc_redis_entity", "id,name,deployinfo", null));
        } finally {
            if (redis != null) {
                redis.stop();
            }
        }
    }
}
