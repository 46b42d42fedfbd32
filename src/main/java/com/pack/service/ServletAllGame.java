/*
 * Answers GET with a JSON array of every game hash in the selected environment's db1, each read
 * through Utils.getGameData without a version bump.
 */
package com.pack.service;

import com.pack.Utils;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import redis.clients.jedis.Jedis;

public class ServletAllGame extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String _svr_type = request.getParameter("svr_type");
		// Defaults to 1, the "test" entry of Utils.svr_list, when the parameter is absent or
		// empty; a non-numeric or out-of-range value throws.
		int svr_type = 1;
		if( StringUtil.isNotEmpty(_svr_type) ){
			svr_type = Integer.parseInt(_svr_type);
		}
		
		String svr = Utils.svr_list[svr_type];
		TArray array = TArray.newInstance();
		Jedis jedis1 = Redis.use(svr + "_db1").getJedis();
		try {
			// Matches keys whose text after "game:" starts with a digit; that prefix is then
			// stripped to get the numeric id.
			Set<String> all = jedis1.keys("game:[0-9]*");
			for (String key : all) {
				key = key.replaceAll("game:", "");
				ITObject gameObj = Utils.getGameData(jedis1, Integer.parseInt(key), false);		
				array.addTObject(gameObj);
			}
		} finally {
			jedis1.close();
		}			
		
		OutputStream os = response.getOutputStream();
		os.write(StringUtil.getBytes(array.toJson()));
		os.flush();
		os.close();		
		
	}
}
