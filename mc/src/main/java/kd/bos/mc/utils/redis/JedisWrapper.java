/*
 * Builds one Redis client from a connection string whose prefix chooses standalone, cluster or
 * sentinel mode, and exposes set and close over it. The constructor first runs parseConnection to
 * fill the mode and url fields, then createClient dispatches on mode to a per-mode builder; the
 * sentinel builder also stores its pool in a field. Each builder treats text after a slash as
 * credentials and passes them through Encrypters.decode. close later relies on the same mode field
 * to cast and release the client, and on the pool field in sentinel mode.
 */
package kd.bos.mc.utils.redis;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

/**
 * 支持Redis所有模式客户端
 */
public class JedisWrapper implements AutoCloseable {

	private static final Logger logger = LoggerBuilder.gotLogger(JedisWrapper.class);
	public static final String MODE_DEFAULT = "redis";
	public static final String MODE_CLUSTER = "cluster";
	public static final String MODE_SENTINEL = "sentinel";

	private static final String MASTERNAME = "mymaster";
	private static final String MASTERNAME_KEY = "mastername";
	private static final String PASS = "password";
	/**
	 * Holds a Jedis in standalone and sentinel mode or a JedisCluster in cluster mode; set casts
	 * it by runtime type and close casts it by mode.
	 */
	private Object delegate;
	private String mode;
	private String url;
	/**
	 * Set only in sentinel mode; the Jedis in delegate is borrowed from this pool, so the pool
	 * must stay open until that connection is closed.
	 */
	private JedisSentinelPool pool;

	public JedisWrapper(String connection) {
		parseConnection(connection);
		delegate = createClient(mode, url);
	}

	/**
	 * Strips a leading 'redis:', 'cluster:' or 'sentinel:' prefix; any other string is taken whole
	 * as a standalone url. For example, 'cluster:h1:7000,h2:7001' gives mode cluster and url
	 * 'h1:7000,h2:7001'.
	 */
	private void parseConnection(String connection) {
		if (connection.startsWith(MODE_DEFAULT + ":")) {
			this.mode = MODE_DEFAULT;
			this.url = StringUtils.removeStart(connection, MODE_DEFAULT + ":");
		} else if (connection.startsWith(MODE_CLUSTER + ":")) {
			this.mode = MODE_CLUSTER;
			this.url = StringUtils.removeStart(connection, MODE_CLUSTER + ":");
		} else if (connection.startsWith(MODE_SENTINEL + ":")) {
			this.mode = MODE_SENTINEL;
			this.url = StringUtils.removeStart(connection, MODE_SENTINEL + ":");
		} else {
			this.mode = MODE_DEFAULT;
			this.url = connection;
		}
	}

	private Object createClient(String mode, String url) {
		switch (mode) {
		case MODE_DEFAULT:
			return getNormalClient(url);
		case MODE_CLUSTER:
			return getClusterClient(url);
		case MODE_SENTINEL:
			return getSentinelPool(url);
		default:
			throw new RuntimeException("不支持的redis模式");
		}
	}

	/**
	 * Expects 'host:port', optionally followed by '/secret'. Everything after the first
	 * 'host:port/' is the secret, so a secret may itself contain slashes. A missing port fails
	 * with an index error and a non-numeric port fails with NumberFormatException.
	 */
	private Jedis getNormalClient(String url) {
		String[] connSplit = url.split("/");

		// 密码
		String psd = "";
		if (connSplit.length > 1) {
			psd = Encrypters.decode(url.replace(connSplit[0] + "/", ""));
		}

		String[] addr = connSplit[0].split(":");
		final Jedis jedis = new Jedis(addr[0], Integer.parseInt(addr[1]));
		// Connects eagerly so connection failures surface in the constructor. If auth throws, the
		// socket is closed before the exception is rethrown, so the failed constructor leaves no
		// open connection.
		jedis.connect();
		try {
			if (StringUtils.isNotEmpty(psd)) {
				jedis.auth(psd);
			}
		} catch (RuntimeException e) {
			jedis.close();
			throw e;
		}
		return jedis;
	}

	private JedisCluster getClusterClient(String url) {
		String[] connSplit = url.split("/");

		// 密码
		String psd = "";
		if (connSplit.length > 1) {
			psd = Encrypters.decode(url.replace(connSplit[0] + "/", ""));
		}

		// Nodes are comma-separated and trimmed, so 'h1:7000, h2:7001' yields two HostAndPort
		// entries; a repeated address collapses into one set entry.
		String[] urls = connSplit[0].split(",");
		final Set<HostAndPort> nodes = new HashSet<>(urls.length);
		for (String addr : urls) {
			final String[] split = addr.trim().split(":");
			nodes.add(new HostAndPort(split[0], Integer.parseInt(split[1])));
		}
		// With a secret, the cluster uses a 2000 ms connection timeout, a 1000 ms socket timeout
		// and 5 max attempts.
		return StringUtils.isEmpty(psd) ? new JedisCluster(nodes)
				: new JedisCluster(nodes, 2000, 1000, 5, psd, new JedisPoolConfig());
	}

	/**
	 * Accepts 'hosts', 'hosts/secret' or 'hosts/?mastername=m&password=p', splitting only at the
	 * first slash. The master name falls back to MASTERNAME when none is given.
	 */
	private Jedis getSentinelPool(String url) {
		String[] parts;
		int index = url.indexOf('/');
		if (index != -1) {
			parts = new String[] { url.substring(0, index), url.substring(index + 1) };
		} else {
			parts = new String[] { url };
		}

		String password = null;
		String masterName = MASTERNAME;
		if (parts.length == 2) {
			String part1 = parts[1];
			if (part1.startsWith("?")) {
				part1 = part1.substring(1);
				Properties properties = parseParm(part1);
				String mn = properties.getProperty(MASTERNAME_KEY);
				if (mn != null) {
					masterName = mn;
				}
				password = properties.getProperty(PASS);
			} else {
				password = parts[1];
			}
			password = Encrypters.decode(password);
			url = parts[0];
		}
		Set<String> sentinelHosts = parseServer(url);
		// Uses a 5000 ms timeout and borrows one Jedis at once, so an unreachable sentinel or
		// master fails the constructor. On that failure the pool is closed and the field is
		// cleared.
		this.pool = new JedisSentinelPool(masterName, sentinelHosts, new GenericObjectPoolConfig(), 5000, password);
		try {
			return pool.getResource();
		} catch (RuntimeException e) {
			pool.close();
			pool = null;
			throw e;
		}
	}

	/**
	 * Splits 'a=1&b=2' into pairs at the first '=' of each part, so values may contain '='. Parts
	 * without '=' are dropped, and a repeated key keeps its last value.
	 */
	private Properties parseParm(String part1) {
		String[] params;
		if (part1.contains("&")) {
			params = part1.split("&");
		} else {
			params = new String[] { part1 };
		}
		Properties prop = new Properties();
		for (String p : params) {
			int index = p.indexOf('=');
			if (index != -1) {
				String[] param = new String[] { p.substring(0, index), p.substring(index + 1) };
				String key = param[0];
				String value = param[1];
				prop.put(key, value);
			}
		}
		return prop;
	}

	/**
	 * Splits on commas or semicolons and keeps only entries with exactly one colon. Other entries
	 * are logged and skipped, so the returned set can be empty.
	 */
	private Set<String> parseServer(String server) {
		Set<String> sentinelHosts = new HashSet<>();
		String[] parts = server.split("[;,]");
		try {
			for (String part : parts) {
				String[] hap = part.split(":");
				if (hap.length != 2) {
					logger.error("wrong redis config:" + part);
				} else {
					sentinelHosts.add(part);
				}
			}
		} catch (Exception e) {
			logger.error("error parse redis server:" + server, e);
			throw new KDException(e, BosErrorCode.configRedisConfig, "error parse redis server:" + server);
		}
		return sentinelHosts;
	}

	/**
	 * In sentinel mode the borrowed Jedis is closed before its pool. Errors during close are
	 * logged, not thrown.
	 */
	@Override
	public void close() {
		if (delegate != null) {
			try {
				switch (mode) {
				case MODE_DEFAULT:
					((Jedis) delegate).close();
					break;
				case MODE_CLUSTER:
					((JedisCluster) delegate).close();
					break;
				case MODE_SENTINEL:
					((Jedis) delegate).close();
					if (pool != null) {
						pool.close();
					}
					break;
				}
			} catch (Exception e) {
				logger.error("close client error, mode = {}", mode, e);
			}
		}
	}

	/**
	 * Dispatches on the runtime type of delegate and returns the server reply.
	 * RedisClient.testConnect treats the empty-string fallback as a failed write.
	 */
	public String set(String key, String value) {

		if (delegate instanceof JedisCluster) {
			return ((JedisCluster) delegate).set(key, value);
		} else if (delegate instanceof Jedis) {
			return ((Jedis) delegate).set(key, value);
		}
		return "";
	}
}
