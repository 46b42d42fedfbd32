/*
 * Runs the web app from src/main/webapp in an embedded Jetty on a free port, calls its /cmd,
 * /all_game and /pack actions over HTTP, and checks their effects directly in Redis, the SQL
 * database and the object folder target/oss. Each test first seeds the hashes, rows and files it
 * reads, so reruns over old data still pass. Two tests change MainServer's shared static XML
 * config to force failures, and they restore it in finally blocks.
 */
package com.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taurus.core.plugin.Settings;
import com.taurus.core.plugin.redis.Redis;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jdom.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** The service's calls through HTTP against src/main/webapp, with run.sh's Redis, MariaDB and OSS stand-in (target/oss). */
class ServiceTest {
	static Server server;
	static String base;
	/**
	 * The object server keeps buckets here as <bucket>/<key> files, so uploads are checked on
	 * disk.
	 */
	static final Path oss = Path.of("target/oss");

	@BeforeAll
	static void start() throws Exception {
		// Settings reads config/taurus.properties under WORKDIR, so this must come before the web
		// app starts and before any use of Settings or Redis.
		System.setProperty("WORKDIR", System.getProperty("user.dir"));
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app take classes from the test's classpath, so
		// MainServer's static config and the Redis pools used here are the server's own.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A null body sends a GET and any other body a POST; the reply body is returned whatever the
	 * status, and 60 seconds leaves room for pack calls that run build scripts.
	 */
	static String send(String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(60));
		request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static JSONObject post(String path, String body) throws Exception {
		return JSON.parseObject(send(path, body));
	}

	static Connection sql() throws Exception {
		return DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
	}

	@Test
	void getAndSetUser() throws Exception {
		// REPLACE deletes any old row 9001 and inserts a new one, so mng starts from its column
		// default on each run.
		try (Connection conn = sql(); PreparedStatement st = conn.prepareStatement("REPLACE INTO account (id) VALUES (?)")) {
			st.setInt(1, 9001);
			st.executeUpdate();
		}
		try (Jedis jedis = Redis.use("group1_db0").getJedis()) {
			jedis.del("{user}:9001");
			jedis.hset("{user}:9001", "acc", "player9001");
		}
		assertEquals("player9001", post("/cmd/get_user", "{\"key\":\"acc\",\"uid\":9001}").getJSONObject("data").getString("value"));

		// The number 7 is expected back as the string "7" in the hash and as 7 in account.mng, so
		// set_user must write both stores.
		assertEquals(0, post("/cmd/set_user", "{\"key\":\"mng\",\"uid\":9001,\"value\":7}").getIntValue("result"));
		assertEquals("7", Redis.use("group1_db0").hget("{user}:9001", "mng"));
		try (Connection conn = sql(); PreparedStatement st = conn.prepareStatement("SELECT mng FROM account WHERE id = ?")) {
			st.setInt(1, 9001);
			ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
		}
	}

	@Test
	void userCallsThatFindNothing() throws Exception {
		try (Jedis jedis = Redis.use("group1_db0").getJedis()) {
			jedis.del("{user}:9002", "{user}:9999999");
			jedis.hset("{user}:9002", "diamo", "5");
		}
		// get_user serves acc alone, and an absent field is ""
		assertEquals("", post("/cmd/get_user", "{\"key\":\"diamo\",\"uid\":9002}").getJSONObject("data").getString("value"));
		assertEquals("", post("/cmd/get_user", "{\"key\":\"acc\",\"uid\":9002}").getJSONObject("data").getString("value"));
		// no such account: result 1 and Redis untouched
		assertEquals(1, post("/cmd/set_user", "{\"key\":\"diamo\",\"uid\":9999999,\"value\":3}").getIntValue("result"));
		assertEquals(null, Redis.use("group1_db0").hget("{user}:9999999", "diamo"));
	}

	@Test
	void allGameListsTheChosenServersGames() throws Exception {
		// svr_type 0 means local_db1, 2 means pro_db1 and none means test_db1; each all_game reply
		// must name only its own pool's game 9100+i.
		String[] pools = { "local_db1", "test_db1", "pro_db1" };
		for (int i = 0; i < pools.length; i++) {
			try (Jedis jedis = Redis.use(pools[i]).getJedis()) {
				jedis.hset("game:" + (9100 + i), Map.of("id", "" + (9100 + i), "name", "g", "bundle", "g.b", "version", "1.0.0"));
			}
		}
		String local = send("/all_game?svr_type=0", null), test = send("/all_game", null), pro = send("/all_game?svr_type=2", null);
		assertTrue(local.contains("9100") && !local.contains("9101") && !local.contains("9102"), local);
		assertTrue(test.contains("9101") && !test.contains("9100") && !test.contains("9102"), test);
		assertTrue(pro.contains("9102") && !pro.contains("9100") && !pro.contains("9101"), pro);
	}

	@Test
	void packExtendBuildsUploadsAndBumps() throws Exception {
		try (Jedis jedis = Redis.use("test_db1").getJedis()) {
			// Deleting the hash also drops cache_ver, so one pack must set it to "1" and take the
			// version from 1.2.3 to 1.2.4.
			jedis.del("game:9201");
			jedis.hset("game:9201", Map.of("id", "9201", "name", "ext", "bundle", "t.ext", "version", "1.2.3"));
		}
		assertEquals(0, post("/pack/pack_extend", "{\"list\":[9201],\"svr_type\":1}").getIntValue("result"));
		try (Jedis jedis = Redis.use("test_db1").getJedis()) {
			assertEquals("1.2.4", jedis.hget("game:9201", "version"));
			assertEquals("1", jedis.hget("game:9201", "cache_ver"));
		}
		for (String bucket : new String[] { "bucket1", "bucket2" }) {
			for (String platform : new String[] { "Android", "iOS", "Win" }) {
				// Bundle t.ext becomes the folders t/ext, and the pack is named with the bumped
				// version.
				assertTrue(Files.exists(oss.resolve(bucket + "/game/" + platform + "/t/ext/asset_pack1.2.4.bytes")));
			}
		}

		// a build script that writes much to its error output still finishes
		Path noisy = Files.createDirectories(Path.of("target/noisy")).resolve("build-extend.bat");
		// 300000 bytes on stderr exceed a usual pipe buffer, so this call only returns if the
		// service drains that stream while the script runs.
		Files.writeString(noisy, "#!/bin/sh\nhead -c 300000 /dev/zero | tr '\\0' x >&2\nexec stubs/build-extend.bat \"$@\"\n");
		noisy.toFile().setExecutable(true);
		// The service runs build-extend.bat from this folder for Android; restoring it in finally
		// keeps later tests off the noisy script if the assertion fails.
		Element android = MainServer.packConfig.getChild("android-path");
		android.setText("target/noisy/");
		try {
			assertEquals(0, post("/pack/pack_extend", "{\"list\":[9201],\"svr_type\":1}").getIntValue("result"));
		} finally {
			android.setText("stubs/");
		}
		assertEquals("1.2.5", Redis.use("test_db1").hget("game:9201", "version"));

		// an upload that fails is no success, and bumps no version
		Element endpoint = MainServer.ossListConfig.getChild("oss2").getChild("endpoint");
		// Nothing listens on loopback port 1, so every upload through oss2 fails.
		endpoint.setText("http://127.0.0.1:1");
		try {
			// This uses send, not post, since a failed call need not answer with JSON.
			assertFalse(send("/pack/pack_extend", "{\"list\":[9201],\"svr_type\":1}").contains("\"result\":0"));
		} finally {
			endpoint.setText("http://127.0.0.1:8090");
		}
		assertEquals("1.2.5", Redis.use("test_db1").hget("game:9201", "version"));
	}

	@Test
	void packBasePublishesTheNewConfigAndInitJson() throws Exception {
		// init.json and the asset config are rewritten so each run starts at 1.0.0; both are
		// seeded only in bucket1.
		Files.createDirectories(oss.resolve("bucket1/game/config"));
		Files.createDirectories(oss.resolve("bucket1/configure/test1"));
		Files.writeString(oss.resolve("bucket1/configure/test1/init.json"),
				"{\"Android\":{\"version\":\"1.0.0\"},\"iOS\":{\"version\":\"1.0.0\"},\"Win\":{\"version\":\"1.0.0\"}}");
		Files.writeString(oss.resolve("bucket1/game/config/asset_config1.0.0.json"), "[{\"name\":\"ui\",\"ver\":\"2.0.0\"},{\"name\":\"font\",\"ver\":\"3.0.0\"}]");
		// Packing ui alone should take every platform's init version from 1.0.0 to 1.0.1 and ui's
		// ver from 2.0.0 to 2.0.1, leaving font at 3.0.0.
		assertEquals(0, post("/pack/pack_base", "{\"list\":[\"ui\"]}").getIntValue("result"));

		JSONObject init = JSON.parseObject(Files.readString(oss.resolve("bucket1/configure/test1/init.json")));
		for (String platform : new String[] { "Android", "iOS", "Win" }) {
			assertEquals("1.0.1", init.getJSONObject(platform).getString("version"));
			for (String bucket : new String[] { "bucket1", "bucket2" }) {
				assertTrue(Files.exists(oss.resolve(bucket + "/game/" + platform + "/base/ui/asset_pack2.0.1.bytes")));
			}
		}
		// The new config is named by the bumped init version and keeps the entry order, with ui
		// first.
		String config = Files.readString(oss.resolve("bucket2/game/config/asset_config1.0.1.json"));
		assertEquals("2.0.1", JSON.parseArray(config).getJSONObject(0).getString("ver"));
		assertEquals("3.0.0", JSON.parseArray(config).getJSONObject(1).getString("ver"));

		// no asset config for the init json's version: result 1
		Files.writeString(oss.resolve("bucket1/configure/test1/init.json"), "{\"Android\":{\"version\":\"9.9.9\"}}");
		assertEquals(1, post("/pack/pack_base", "{\"list\":[\"ui\"]}").getIntValue("result"));
	}

	@Test
	void emptyPackListsAnswerAtOnce() throws Exception {
		assertEquals(0, post("/pack/pack_extend", "{\"list\":[],\"svr_type\":1}").getIntValue("result"));
		assertEquals(0, post("/pack/pack_base", "{\"list\":[]}").getIntValue("result"));
	}
}
