/*
 * Wraps a JedisWrapper, checks the Redis connection by writing a fixed test key, and releases the
 * client on close.
 */
package kd.bos.mc.utils.redis;

import kd.bos.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * redis客户端
 */
public class RedisClient implements AutoCloseable {

	private static final Logger logger = LoggerBuilder.gotLogger(RedisClient.class);

	public static final String TEST_CONNECT_KEY = "mc_test";
	public static final String TEST_CONNECT_VALUE = "connect_test";

	private JedisWrapper client;

	public RedisClient(String connection) {
		this.client = new JedisWrapper(connection);
	}

	public void testConnect() {
		String result = client.set(TEST_CONNECT_KEY, TEST_CONNECT_VALUE);
		logger.error("redis 测试连接返回值：{}", result);

        // A successful SET replies 'OK'; any other reply, including the wrapper's empty fallback,
        // fails the check.
        if(!result.contains("OK")){
            throw new RuntimeException("redis写入异常");
        }
	}

	@Override
	public void close() {
		client.close();
	}

	/**
	 * Accepts null and logs close errors instead of throwing, so it can be called from a finally
	 * block.
	 */
	public static void closeQuietly(RedisClient client) {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			logger.error("redis client close error", e);
		}
	}
}
