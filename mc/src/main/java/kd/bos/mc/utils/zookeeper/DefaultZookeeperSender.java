/*
 * Connects a sender to one environment's ZooKeeper. One constructor looks up the url, root path
 * and environment number from the environment id; the other takes these values directly and looks
 * up the id by number. Both check the cluster with Tools.checkZKCluster, get a Curator client from
 * ZooKeeperFactory, make the root path end in '/', and finish with paramsCheck, which rejects
 * empty settings and calls isAvailable. isAvailable runs the inner test runner on a pool thread
 * and waits on a latch for TEST_CONNECT_TIMEOUT, so construction can block for about six seconds.
 * getChildren walks a subtree recursively and returns each leaf path with its data.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

public class DefaultZookeeperSender extends BaseZookeeperSender {
    private static final Logger logger = LoggerBuilder.gotLogger(DefaultZookeeperSender.class);

    private final long envId;

    /**
     * 用环境id构建zk客户端
     *
     * @param envId 环境id
     */
    public DefaultZookeeperSender(long envId) {
        // 环境id
        this.envId = envId;
        // zk地址
        this.zkUrl = EnvironmentService.getZKUrl(this.envId);
        // Fails with code 801 before any client is created if the url is unreachable.
        if(!Tools.checkZKCluster(this.zkUrl)){
            logger.error("initialize error, can not connect to zookeeper, url:{} ", this.zkUrl);
            throw new KDException(new ErrorCode(String.valueOf(801), "initialize zkClient error, can not connect to zookeeper."));
        }
        // zk根路径
        String rootPath = EnvironmentService.getZKRootPath(this.envId);
        // Makes the root end in '/' so the inherited path helpers can append envNum directly; for
        // example, '/kd' becomes '/kd/'. A null root is kept as null and later rejected by
        // paramsCheck.
        this.zkRootPath = rootPath == null ? null : appendSuffix(rootPath, "/");

        // zk客户端
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);

        // 环境编码
        this.envNum = EnvironmentService.getEnvNumber(envId);

        paramsCheck();
    }

    /**
     * 动态构建zk客户端
     *
     * @param envNum    环境编码
     * @param zkUrl     zk地址
     * @param zkRootPath    zk根目录
     */
    public DefaultZookeeperSender(String envNum, String zkUrl, String zkRootPath) {
        // 环境编码
        this.envNum = envNum;

        // 环境id
        Long environmentId = EnvironmentService.getEnvironmentId(envNum);
        // Fails with code 629 when no environment has this number.
        if (environmentId == null) {
            throw new KDException(new ErrorCode(String.valueOf(629), "don't exists envNum: "+envNum));
        }
        this.envId = environmentId;

        // zk地址
        this.zkUrl = zkUrl;
        if(!Tools.checkZKCluster(this.zkUrl)){
            logger.error("initialize error, can not connect to zookeeper, url:{} ", this.zkUrl);
            throw new KDException(new ErrorCode(String.valueOf(801), "initialize zkClient error, can not connect to zookeeper."));
        }

        // zk客户端
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);

        // zk根路径
        this.zkRootPath = zkRootPath == null ? null : appendSuffix(zkRootPath, "/");

        paramsCheck();
    }


    /**
     * 获取zk里的子节点
     *
     * @param key key
     * @return List
     * @throws Exception Exception
     */
    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), "key不允许为空."));
        }
        // 是否以"/"结尾
        if (key.endsWith("/")) {
            // Drops one trailing slash so child paths join as 'key/child' rather than
            // 'key//child'.
            key = key.substring(0, key.length() - 1);
        }
        // 结果列表
        List<Pair<String, String>> result = new LinkedList<>();
        List<String> children = zkClient.getChildren().forPath(key);
        // 判断是否有子节点
        if ((children != null) && (!children.isEmpty())) {
            // 循环每个子节点进行递归处理
            for (String child : children) {
                // Only leaves are collected: an interior node contributes its descendants but not
                // its own data. For example, '/a' with a leaf child 'b' holding 'x' returns
                // [('/a/b','x')], and a key with no children returns itself with its data.
                List<Pair<String, String>> tmp = getChildren(key + "/" + child);
                result.addAll(tmp);
            }
        } else {
            // 组装子节点的信息
            String strBytes = StringUtils.getEmpty();
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                strBytes = new String(bytes, StandardCharsets.UTF_8);
            }
            result.add(new Pair<>(key, strBytes));
        }
        return result;
    }

    public long getEnvId() {
        return envId;
    }


    /**
     * 检测参数 是否为空
     *
     */
    private void paramsCheck() {
        // Only a null root is rejected here, so an empty root string passes; every failure in this
        // method uses code 601.
        if (StringUtils.isEmpty(zkUrl) || zkRootPath == null || StringUtils.isEmpty(envNum)) {
            throw new KDException(new ErrorCode(String.valueOf(601), "配置ZK地址、配置ZK根路径和环境编码不允许为空"));
        }

        // 发送前确认配置的ZK服务可用性
        if (!Tools.checkZKCluster(zkUrl)) {
            throw new KDException(new ErrorCode(String.valueOf(601), "配置ZK地址格式错误(ip:port)或集群不可用"));
        } else if (!isAvailable()) {
            throw new KDException(new ErrorCode(String.valueOf(601), "zookeeper服务不可用"));
        }
    }

    /**
     * 连接测试zk服务是否可用
     *
     * @return boolean
     */
    @Override
    public boolean isAvailable() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean isConnect = new AtomicBoolean(false);

        // Runs the inner ZookeeperTestRunner on a pool thread so a hanging ZooKeeper call cannot
        // hold this thread past the timeout.
        ThreadPools.executeOnce("zkConnectTest", new ZookeeperTestRunner(isConnect, latch, TEST_CONNECT_TIMEOUT));
        try {
            // 如果超时时间内没拿到zk返回，就返回不可用
            latch.await(TEST_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("zookeeper wait timeout {}", e.getMessage());
        }
        // If the latch times out or the wait is interrupted, this returns whatever the runner has
        // set so far; the flag starts as false.
        return isConnect.get();
    }

    /**
     * Inner runner used by isAvailable; it reads zkUrl, zkRootPath and zkClient from the enclosing
     * sender.
     */
    private class ZookeeperTestRunner implements Runnable {
        private final Logger logger = LoggerBuilder.gotLogger(ZookeeperTestRunner.class);
        private CountDownLatch latch;
        private AtomicBoolean isConnect;
        private long timeout;

        ZookeeperTestRunner(AtomicBoolean isConnect, CountDownLatch latch, long timeout) {
            this.latch = latch;
            this.isConnect = isConnect;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            try {
                // 校验zk服务的可用性，借助zk分布式锁及节点写、查、删来测试
                doTest();
                isConnect.set(true);
            } catch (Exception e) {
                logger.error("doTest error ", e);
                isConnect.set(false);
            }
            // Counted down after success or after any Exception, so the waiting thread is released
            // as soon as the test ends.
            latch.countDown();
        }

        public void doTest() throws Exception {
            // Takes a distributed lock on the ZooKeeper url, waiting up to the timeout. If the
            // lock is not obtained, the node test does not run and run still sets the flag to
            // true.
            try (DLock lock = DLock.create(zkUrl).fastMode()) {
                if (lock.tryLock(timeout)) {
                    // 测试写、查、删
                    String p = zkRootPath + "zkConnectTest";
                    Stat exists = zkClient.checkExists().forPath(p);
                    if (exists == null) {
                        // Creates an ephemeral test node under the root, with parents as
                        // containers, and then deletes it; if the node already exists, only the
                        // delete runs.
                        zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(p);
                    }
                    zkClient.delete().forPath(p);
                }
            }
        }
    }
}
