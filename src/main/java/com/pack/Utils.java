/*
 * Shared helpers: reading a game's Redis hash into a TObject, with an optional patch-version bump;
 * fetching a URL body into memory; and uploading a file or a byte array to OSS with public-read
 * access. The OSS helpers rely on MainServer's static config having been loaded.
 */
package com.pack;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.CannedAccessControlList;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.jdom.Element;

import redis.clients.jedis.Jedis;

public class Utils {

	/**
	 * Indexed by the svr_type request parameter, and the chosen name prefixes the Redis pool key,
	 * e.g. 1 selects "test" and so the pool "test_db1".
	 */
	public static final String svr_list[] = { "local", "test", "pro" };
	
	public static ITObject getGameData(Jedis jedis, int game_id, boolean version_add) {
		// hmget returns the values in the order asked, so indices 0 to 3 are id, name, bundle and
		// version.
		List<String> list = jedis.hmget("game:" + game_id, "id", "name", "bundle", "version");
		ITObject obj = TObject.newInstance();
		obj.putInt("game_id", Integer.parseInt(list.get(0)));
		obj.putUtfString("name", list.get(1));
		obj.putUtfString("bundle", list.get(2));
		String version = list.get(3);
		// With version_add the third dotted part is incremented, e.g. "1.2.9" becomes "1.2.10"; a
		// version with fewer than three parts throws.
		if (version_add) {
			String[] tem = version.split("\\.");
			version = tem[0] + "." + tem[1] + "." + (Integer.parseInt(tem[2]) + 1);
		}
		obj.putUtfString("version", version);
		return obj;
	}

	public static byte[] httpGet(String url) {
		try {
			URL realUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
			// 开始连接
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream o = new ByteArrayOutputStream(1024);
				int i = 1024;
				byte[] buf = new byte[i];
				while ((i = is.read(buf, 0, i)) > 0) {
					o.write(buf, 0, i);
				}
				is.close();

				return o.toByteArray();

			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public static void uploadOssPack(String objectName, String path) throws Exception {
		// Uploads the same local file once per child of oss-list, each with its own client that is
		// shut down afterwards; an exception stops the remaining uploads.
		List<?> list = MainServer.ossListConfig.getChildren();
		for (Object o : list) {
			Element ossConfig = (Element) o;
			
			String endpoint = ossConfig.getChildTextTrim("endpoint");
			String accessKeyId = ossConfig.getChildTextTrim("accessKeyId");
			String accessKeySecret = ossConfig.getChildTextTrim("accessKeySecret");
			String bucketName = ossConfig.getChildTextTrim("bucketName");

			// 创建OSSClient实例。
			OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
			
			try (FileInputStream is = new FileInputStream(path + "/" + objectName)) {
				// The key gets the project name as prefix, e.g. project "p" and name
				// "Android/a/b/asset_pack1.0.1.bytes" give "p/Android/a/b/asset_pack1.0.1.bytes".
				String temName = MainServer.projectName + "/" + objectName;
				ossClient.putObject(bucketName, temName, is);
				ossClient.setObjectAcl(bucketName, temName, CannedAccessControlList.PublicRead);
			} finally {
				ossClient.shutdown();
			}
		}
	}
	
	/**
	 * Unlike uploadOssPack, this targets only the given config element and uses objectName
	 * unchanged as the key.
	 */
	public static void uploadOss(Element ossConfig, String objectName, byte[]bytes) throws Exception{
		String endpoint = ossConfig.getChildTextTrim("endpoint");
		String accessKeyId = ossConfig.getChildTextTrim("accessKeyId");
		String accessKeySecret = ossConfig.getChildTextTrim("accessKeySecret");
		String bucketName = ossConfig.getChildTextTrim("bucketName");

		// 创建OSSClient实例。
		OSS ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
		// 上传内容到指定的存储空间（bucketName）并保存为指定的文件名称（objectName）。
		try {
			ossClient.putObject(bucketName, objectName, new ByteArrayInputStream(bytes));
			ossClient.setObjectAcl(bucketName, objectName, CannedAccessControlList.PublicRead);
		} finally {
			// 关闭OSSClient。
			ossClient.shutdown();
		}
	}
}
