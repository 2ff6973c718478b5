/*
 * Shared ZooKeeper access for senders: builds node paths from a root, an environment number and
 * fixed config folders, and implements read, write, existence and delete on a Curator client.
 * Subclasses must set zkRootPath (ending in '/'), envNum, zkUrl and zkClient before any call,
 * because the path helpers concatenate those fields. For example, root '/kd/' and env 'dev' give
 * '/kd/dev/config/common/prop/'. The key-based methods take full node paths, while the common prop
 * and var helpers prepend their folder and then delegate to getData or setData.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * zookeeper基本类
 */
public abstract class BaseZookeeperSender implements CuratorOperation {
	/**
	 * 客户配置属性，持久化配置
	 */
	public static final String COMMON_PROP = "config/common/prop/";

	/**
	 * 客户变量参数
	 */
	public static final String COMMON_VAR = "config/common/var/";

	public static final byte[] EMPTY_BYTES = "".getBytes(StandardCharsets.UTF_8);

	/**
	 * Equals 6000 ms; subclasses use it as the budget for the availability test.
	 */
	public static final long TEST_CONNECT_TIMEOUT = 1000 * 6;

	protected String envNum;
	protected String zkRootPath;
	protected String zkUrl;

	protected CuratorFramework zkClient;

	public abstract boolean isAvailable();

	public String appendSuffix(String str, String suffix) {
		return str.endsWith(suffix) ? str : str + suffix;
	}

	public String getEnvSendPath() {
		// {zkRootPath}{envNum}/  这下面的是节点信息
		return zkRootPath + envNum + "/";
	}

	public String getCommonPropPath() {
		// {zkRootPath}{envNum}/config/common/prop/
		return getEnvSendPath() + COMMON_PROP;
	}

	public String getCommonVarPath() {
		// {zkRootPath}{envNum}/config/common/var/
		return getEnvSendPath() + COMMON_VAR;
	}

	public void setCommonPropData(String key, String value) throws Exception {
		setData(getCommonPropPath() + key, value);
	}

	/**
	 * 强制同步zk节点数据（只同步时效性低的数据，如果变更配置不会立即生效）
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void syncCommonPropData(String key) throws Exception {
		// Issues a ZooKeeper sync on the node path so the connected server catches up with the
		// leader before later reads.
		zkClient.sync().forPath(getCommonPropPath() + key);
	}

	public String getCommonPropData(String key) throws Exception {
		return getData(getCommonPropPath() + key);
	}

	public void setCommonVarData(String key, String value) throws Exception {
		setData(getCommonVarPath() + key, value);
	}

	public String getZkRootPath() {
		return zkRootPath;
	}

	public String getEnvNum() {
		return envNum;
	}

	public String getZkUrl() {
		return zkUrl;
	}

	@Override
	public String getData(String key) throws Exception {
		if (StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode(String.valueOf(626), "key不允许为空."));
		}
		// Curator throws when the node does not exist, so use getDataOrDefault where absence is
		// expected. A node that holds null data reads as an empty string.
		byte[] bytes = zkClient.getData().forPath(key);
		if (bytes != null) {
			return new String(bytes, StandardCharsets.UTF_8);
		} else {
			return "";
		}
	}

	@Override
	public void setData(String key, String value) throws Exception {
		if (StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode(String.valueOf(626), "key不允许为空."));
		}
		// A null value is stored as zero-length data, so it reads back as an empty string.
		byte[] bytes = value == null ? EMPTY_BYTES : value.getBytes(StandardCharsets.UTF_8);
		// If the node is absent, it is created as persistent, with any missing parents created as
		// container nodes; otherwise its data is overwritten.
		if (zkClient.checkExists().forPath(key) == null) {
			zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key, bytes);
		} else {
			zkClient.setData().forPath(key, bytes);
		}
	}

	@Override
	public void delete(String key) throws Exception {
		// Removes the whole subtree; a missing path does nothing.
		if (zkClient.checkExists().forPath(key) != null) {
			zkClient.delete().deletingChildrenIfNeeded().forPath(key);
		}
	}

	@Override
	public boolean checkExists(String key) throws Exception {
		if (StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode(String.valueOf(626), "key不允许为空."));
		}
		return zkClient.checkExists().forPath(key) != null;
	}

	@Override
	public String getDataOrDefault(String key) throws Exception {
		return getDataOrDefault(key, "");
	}

	@Override
	public String getDataOrDefault(String key, String defaultValue) throws Exception {
		if (StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode(String.valueOf(626), "key不允许为空."));
		}
		// Checks existence first, so a missing node or null data returns defaultValue instead of
		// throwing.
		if (zkClient.checkExists().forPath(key) != null) {
			byte[] bytes = zkClient.getData().forPath(key);
			if (bytes != null) {
				return new String(bytes, StandardCharsets.UTF_8);
			}
		}
		return defaultValue;
	}

}
