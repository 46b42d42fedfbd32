// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.plugin.redis;

import com.taurus.core.plugin.Settings;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** A named Redis pool; its URI is the setting redis.{name}. */
public class Redis {
	private static final Map<String, Redis> uses = new ConcurrentHashMap<>();
	private final JedisPool pool;

	private Redis(String name) {
		pool = new JedisPool(URI.create(Settings.get("redis." + name)));
	}

	public static Redis use(String name) {
		return uses.computeIfAbsent(name, Redis::new);
	}

	/** A pooled connection: close() gives it back. */
	public Jedis getJedis() {
		return pool.getResource();
	}

	public String hget(String key, String field) {
		try (Jedis jedis = getJedis()) {
			return jedis.hget(key, field);
		}
	}

	public long hset(String key, String field, String value) {
		try (Jedis jedis = getJedis()) {
			return jedis.hset(key, field, value);
		}
	}
}
