/*
 * Builds asset packs for three platforms. Each action takes a global lock and writes a JSON data
 * file. It then starts one asynBuild thread per platform, which runs a build script and uploads
 * the results to OSS. The action polls buildCount until all three threads have reported, and
 * rethrows any recorded error. Only when every build succeeded are new versions published:
 * pack_extend writes them back to the Redis game hashes, and pack_base uploads a new asset_config
 * file and the updated init JSON files through BaseConfigData.
 */
package com.pack.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.pack.MainServer;
import com.pack.Utils;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;
import com.taurus.web.Controller;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

import redis.clients.jedis.Jedis;

public class PackUtilService extends Controller {
	
	/**
	 * Static, so builds from all requests are serialized on it; the shared counters are reset
	 * inside it before each run.
	 */
	private static final Object lock = new Object();
	/**
	 * Counts platform threads that have finished, whether they failed or not; the waiting action
	 * goes on once it reaches 3.
	 */
	private final AtomicInteger buildCount = new AtomicInteger();
	/**
	 * Volatile, so the polling request thread sees a failure recorded by a build thread.
	 */
	private volatile Exception buildError;
	
	/**
	 * Splits the command on whitespace, so quoted arguments keep their quote characters. Output
	 * and errors are merged and logged line by line, decoded as GBK. Reading to end of stream
	 * before waitFor keeps the child from blocking on a full pipe. Only a failure to start the
	 * process or to read its output raises; a nonzero exit still returns normally.
	 */
	static void exeCmd(String cmdCode, Logger log) {
    	BufferedReader br = null;
        try {  
            Process p = new ProcessBuilder(cmdCode.split("\\s+")).redirectErrorStream(true).start();  
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));  
            String line = null;  
            while ((line = br.readLine()) != null) {  
            	log.info(line);
            }  
            p.waitFor();
        } catch (Exception e) {  
            e.printStackTrace();  
            throw new RuntimeException(e);
        } finally {
        	if( br != null ){
    			try {br.close();} catch (Exception e) {e.printStackTrace();}
    		}  
        }
    }
	
	/**
	 * Runs the script first, then one OSS upload per entry of arr. Every outcome increments
	 * buildCount, and failures are also stored in buildError for the waiting request to rethrow.
	 */
	private void asynBuild(String threadName, final String cmd, final String os, final ITArray arr) {
		Thread thread = new Thread(new Runnable(){
			public void run() {
				logger.info("building " + os + "...");
				try {
					exeCmd(cmd, logger);
				} catch (RuntimeException e) {
					buildError = e;
					buildCount.incrementAndGet();
					throw e;
				}
				
				for (int i = 0; i < arr.size(); i++) {
					ITObject obj = arr.getTObject(i);
					String tem_ver = obj.getUtfString("version");
					
					String bundle = obj.getUtfString("bundle");
					bundle = bundle.replaceAll("\\.", "/");
					// E.g. os "Android", bundle "com.a.b" and version "1.0.3" upload the file
					// temp-pack-path/Android/com/a/b/asset_pack1.0.3.bytes.
					String obj_name = "/" + bundle + "/asset_pack" + tem_ver + ".bytes";
					logger.info(obj.getUtfString("name") + "[" + tem_ver + "] pack to oss...");
					try {
						String path = MainServer.packConfig.getChildTextTrim("temp-pack-path");	
						Utils.uploadOssPack(os + obj_name, path);
					} catch (Exception e) {
						logger.error(e);
						buildError = e;
						buildCount.incrementAndGet();
						// The first failing entry ends the thread, so later entries are not
						// uploaded.
						throw new RuntimeException(e);
					}
					logger.info(obj.getUtfString("name") + "[" + tem_ver + "] upload oss ok!");
				}
				buildCount.incrementAndGet();
			}
		});
		thread.setName(threadName + "-" + os);
		thread.start();
	}
	

	@ActionKey("pack_extend")
	public final void packExtend() throws Exception {	
		ITObject params = getParams();
		ITArray list = params.getTArray("list");
		if( list.size() == 0 ){
			sendResponse(0, null);
			return ;
		}
		
		String threadName = getRemoteAddr() + "(extend)";
		Thread.currentThread().setName(threadName);
		
		synchronized(lock){
			buildCount.set(0);
			buildError = null;
		
			int svr_type = params.getInt("svr_type");
			// One map per requested game, at the same index as in list, holding the fields to
			// write back after a successful build.
			List<Map<String, String>> redis_list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < list.size(); i++) {
				redis_list.add(new HashMap<String, String>());
			}
			
			logger.info("start build pack ...");
			String svr = Utils.svr_list[svr_type];
			Jedis jedis1 = Redis.use(svr + "_db1").getJedis();
			try {
				TArray array = TArray.newInstance();
				for (int i = 0; i < list.size(); i++) {
					int game_id = list.getInt(i);
					// version_add is true, so packs are built under the next patch version while
					// Redis still holds the old one.
					ITObject gameObj = Utils.getGameData(jedis1, game_id, true);
					Map<String, String> redis_map = redis_list.get(i);
					String ver = gameObj.getUtfString("version");
					redis_map.put("version", ver);
					array.addTObject(gameObj);
				}
				
				String temp_path = MainServer.packConfig.getChildTextTrim("temp-pack-path");				
				ITObject tem = TObject.newInstance();
				// The data file holds the game entries and the output folder as JSON, shaped as
				// {data:[...], hotpath:...}.
				tem.putTArray("data", array);
				tem.putUtfString("hotpath", temp_path);
				String data_path = MainServer.packConfig.getChildTextTrim("data-path");
				FileOutputStream fos = new FileOutputStream(data_path);
				fos.write(StringUtil.getBytes(tem.toJson()));
				fos.close();
				
				String cmd_params = " \"" + data_path + "\"";
				
				String bat_path = MainServer.packConfig.getChildTextTrim("android-path") + "build-extend.bat";
				String cmd = bat_path + cmd_params + " \"android\"";
				asynBuild(threadName, cmd, "Android", array);
				
				bat_path = MainServer.packConfig.getChildTextTrim("ios-path") + "build-extend.bat";	
				cmd = bat_path + cmd_params + " \"ios\"";
				asynBuild(threadName, cmd, "iOS", array);
				
				bat_path = MainServer.packConfig.getChildTextTrim("win-path") + "build-extend.bat";					
				cmd = bat_path + cmd_params + " \"win\"";
				asynBuild(threadName, cmd, "Win", array);
				
				// Checks every 100 ms for all three threads, with no timeout.
				while(buildCount.get() < 3){
					Thread.sleep(100);
				}
				// Any platform failure aborts before Redis is touched, so versions advance only
				// when every build and upload finished.
				if (buildError != null) {
					throw buildError;
				}
							
				for (int i = 0; i < redis_list.size(); i++) {
					Map<String, String> map = redis_list.get(i);
					int game_id = list.getInt(i);
					String key = "game:" + game_id;
					jedis1.hmset(key, map);
					// E.g. the stored version becomes 1.0.3 and cache_ver goes from 4 to 5.
					jedis1.hincrBy(key, "cache_ver", 1);
				}	
				
			} finally {
				jedis1.close();
			}			

		}
		sendResponse(0, null);
	}
	
	@ActionKey("pack_base")
	public final void packBase() throws Exception {	
		ITObject params = getParams();
		final ITArray list = params.getTArray("list");
		if( list.size() == 0 ){
			sendResponse(0, null);
			return ;
		}
		String threadName = getRemoteAddr() + "(base)";
		Thread.currentThread().setName(threadName);
		
		synchronized(lock){		
			buildCount.set(0);			
			buildError = null;
			logger.info("start build pack ...");
			List<BaseConfigData> config_list = new ArrayList<BaseConfigData>();
			Element init_json_list = MainServer.packConfig.getChild("init-json-list");
			// Each entry names the URL of a current init JSON, the OSS config to publish it to,
			// and its file name; entries whose download fails are skipped.
			List base_config = init_json_list.getChildren();
			for (int i = 0; i < base_config.size(); i++) {
				Element elem = (Element)base_config.get(i);
				String url = elem.getChildTextTrim("url");
				String oss_key = elem.getChildTextTrim("oss_key");
				String init_json = elem.getChildTextTrim("init_json");
				BaseConfigData bcd = new BaseConfigData();
				byte[] bytes = Utils.httpGet(url);				
				if (bytes != null) {
					String str = StringUtil.getString(bytes);
					bcd.init_config_map = JSON.parseObject(str, LinkedHashMap.class, Feature.OrderedField);
					@SuppressWarnings("unchecked")
					Map<String, Object> obj = (Map<String, Object>) bcd.init_config_map.get("Android");
					// The Android version is taken as the current one, e.g. "2.1.7" gives new_ver
					// "2.1.8".
					bcd.old_ver = (String) obj.get("version");
					String[] v_tem = bcd.old_ver.split("\\.");
					bcd.new_ver = v_tem[0] + "." + v_tem[1] + "." + (Integer.parseInt(v_tem[2]) + 1);
					bcd.oss_key = oss_key;
					bcd.init_json = init_json;
					config_list.add(bcd);
				}
			}
		
			if (config_list.isEmpty()) {
				sendResponse(1, null);
				return;
			}
			// Only the first entry's old version selects the starting config, e.g.
			// asset_config2.1.7.json under config-url.
			String ver = config_list.get(0).old_ver;
			String config_url = MainServer.packConfig.getChildTextTrim("config-url");
			byte[] bytes = Utils.httpGet(config_url + "asset_config" + ver + ".json");
			if (bytes == null) {
				sendResponse(1, null);
				return;
			}
	
			String str = StringUtil.getString(bytes);	
			ITArray config_arr = TArray.newFromJsonData(str);
			TArray array = TArray.newInstance();
			// Keeps request order and leaves out names with no entry in config_arr; each match
			// gets its patch version bumped, e.g. "1.0.4" to "1.0.5".
			for (int i = 0; i < list.size(); i++) {
				String name = list.getUtfString(i);
				for (int k = 0; k < config_arr.size(); k++) {
					ITObject obj = config_arr.getTObject(k);
					if( obj.getUtfString("name").equals(name)){
						String tem_ver = obj.getUtfString("ver");
						String[] tem = tem_ver.split("\\.");
						tem_ver = tem[0] + "." + tem[1] + "." + (Integer.parseInt(tem[2]) + 1);
						obj.putUtfString("ver", tem_ver);						
						array.addTObject(obj);
						break;
					}
				}
			}
			
			String temp_path = MainServer.packConfig.getChildTextTrim("temp-pack-path");				
			ITObject tem = TObject.newInstance();
			tem.putTArray("data", array);
			tem.putUtfString("hotpath", temp_path);
			String data_path = MainServer.packConfig.getChildTextTrim("data-path");
			FileOutputStream fos = new FileOutputStream(data_path);
			fos.write(StringUtil.getBytes(tem.toJson()));
			fos.close();
			
			// Added after the data file is written, so only asynBuild sees these fields; e.g. name
			// "hall" gets bundle "base/hall".
			for (int i = 0; i < array.size(); i++) {
				ITObject obj = array.getTObject(i);
				String bundle = "base/" + obj.getUtfString("name");
				obj.putUtfString("version", obj.getUtfString("ver"));
				obj.putUtfString("bundle", bundle);
			}

			String cmd_params = " \"" + data_path + "\"";
				
			String bat_path = MainServer.packConfig.getChildTextTrim("android-path") + "build-base.bat";
			String cmd = bat_path + cmd_params + " \"android\"";
			asynBuild(threadName, cmd, "Android", array);
			
			bat_path = MainServer.packConfig.getChildTextTrim("ios-path") + "build-base.bat";	
			cmd = bat_path + cmd_params + " \"ios\"";
			asynBuild(threadName, cmd, "iOS", array);
			
			bat_path = MainServer.packConfig.getChildTextTrim("win-path") + "build-base.bat";					
			cmd = bat_path + cmd_params + " \"win\"";
			asynBuild(threadName, cmd, "Win", array);
			
			while(buildCount.get() < 3){
				Thread.sleep(100);
			}
			if (buildError != null) {
				throw buildError;
			}
				 
			// Every entry receives the same config_arr, and each writes its own asset_config file
			// named by new_ver.
			for (BaseConfigData bcd : config_list) {
				bcd.config_arr = config_arr;
				bcd.writeNewVer();
			}
		}
		sendResponse(0, null);
	}
	
	/**
	 * Per init JSON entry: the parsed file, its old and bumped versions, its target OSS config,
	 * and the asset config list to publish with it.
	 */
	private final static class BaseConfigData{
		public Map<String, Object> init_config_map;
		public String old_ver;
		public String new_ver;
		public ITArray config_arr;
		public String init_json;
		public String oss_key;
		
		@SuppressWarnings("unchecked")
		public void writeNewVer() throws Exception{
					
			// Round-trips through fastjson so the list can be pretty-printed; OrderedField keeps
			// the field order.
			List<Object> object = JSON.parseObject(config_arr.toJson(), ArrayList.class, Feature.OrderedField);
			String json_str = JSON.toJSONString(object, SerializerFeature.PrettyFormat);
			String config_path = "/config/asset_config" + new_ver + ".json";
			byte[] config_bytes = StringUtil.getBytes(json_str);
			
			// Goes to every OSS in oss-list, e.g. key <project>/config/asset_config2.1.8.json.
			List<?> list = MainServer.ossListConfig.getChildren();
			for (Object o : list) {
				Element ossConfig = (Element) o;
				Utils.uploadOss(ossConfig, MainServer.projectName + config_path, config_bytes);
			}
			
			// All three platform entries get new_ver, so the init file points at the config just
			// uploaded.
			Map<String, Object> obj = (Map<String, Object>) init_config_map.get("Android");
			obj.put("version", new_ver);
			obj = (Map<String, Object>) init_config_map.get("iOS");
			obj.put("version", new_ver);
			obj = (Map<String, Object>) init_config_map.get("Win");
			obj.put("version", new_ver);	
			json_str = JSON.toJSONString(init_config_map, SerializerFeature.PrettyFormat);
			// The init file goes only to the oss-list child named by oss_key, under the fixed
			// configure/test1/ prefix.
			Element ossConfig = MainServer.ossListConfig.getChild(oss_key);
			Utils.uploadOss(ossConfig, "configure/test1/" + init_json, StringUtil.getBytes(json_str));
		}
	}
}
