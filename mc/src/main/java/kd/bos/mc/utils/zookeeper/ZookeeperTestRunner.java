/*
 * Runnable that tests a ZooKeeper connection by creating and deleting an ephemeral test node under
 * a given root. It then records the outcome in a shared flag and counts down a shared latch for
 * the waiting thread.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.log.LoggerBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

public class ZookeeperTestRunner implements Runnable{

	private final Logger logger = LoggerBuilder.gotLogger(ZookeeperTestRunner.class);

	private String rootPath;
	private CuratorFramework zkClient;
	private CountDownLatch latch;
	private AtomicBoolean isConnect;

	public ZookeeperTestRunner(String rootPath,CuratorFramework zkClient,CountDownLatch latch,AtomicBoolean isConnect){
		this.rootPath = rootPath;
		this.zkClient = zkClient;
		this.latch = latch;
		this.isConnect = isConnect;
	}

	@Override
	public void run() {
		try {
			// doTest 校验zk服务的可用性，使用节点写、查、删的方式来测试
			doTest();

			isConnect.set(true);

		} catch (Exception e){
			logger.error("doTest error ", e);
			isConnect.set(false);
		}
		// Runs after success or after any Exception, so a caller waiting on the latch is released
		// when the test ends.
		latch.countDown();
	}


	/**
	 * Adds the separator only when it is missing, so '/kd' and '/kd/' both give
	 * '/kd/zkConnectTest'. If the node already exists, it is only deleted.
	 */
	private void doTest() throws Exception {

		// 测试写、查、删
		String p = rootPath.endsWith("/") ? (rootPath + "zkConnectTest") : rootPath + "/zkConnectTest";
		Stat exists = zkClient.checkExists().forPath(p);
		if (exists == null) {
			zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(p);
		}
		zkClient.delete().forPath(p);
	}
}
