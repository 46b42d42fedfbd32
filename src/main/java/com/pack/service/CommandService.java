/*
 * Two admin actions on a user account. get_user returns one field from the user's Redis hash.
 * set_user writes an integer field to the account table, then mirrors it into the same Redis hash
 * so that both stores hold the value.
 */
package com.pack.service;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.util.StringUtil;
import com.taurus.web.Controller;

public class CommandService extends Controller {

	@ActionKey("get_user")
	public final void getUser() throws Exception {
		ITObject params = getParams();
		String key = params.getUtfString("key");
		int uid = params.getInt("uid");
		ITObject resData = TObject.newInstance();

		String res_v = null;
		// Only key "acc" is read; any other key leaves res_v null, which is sent back as an empty
		// string.
		switch (key) {
		case "acc":
			res_v = Redis.use("group1_db0").hget("{user}:" + uid, "acc");
			break;
		}
		res_v = (StringUtil.isEmpty(res_v) ? "" : res_v);
		resData.putUtfString("value", res_v);

		sendResponse(0, resData);
	}

	@ActionKey("set_user")
	public final void setUser() throws Exception {
		ITObject params = getParams();
		String key = params.getUtfString("key");
		int uid = params.getInt("uid");
		int value = params.getInt("value");

		String sql = null;
		switch (key) {
		case "diamo":
			sql = String.format("update account set diamo=%s where id=%s", value, uid);
			// Redis is written only after the SQL update changed at least one row; zero rows
			// answers code 1 and leaves Redis untouched.
			if (DataBase.use().executeUpdate(sql) == 0) {
				sendResponse(1, null);
				return;
			}
			Redis.use("group1_db0").hset("{user}:" + uid, "diamo", value + "");
			break;
		case "type":
			sql = String.format("update account set type=%s where id=%s", value, uid);
			if (DataBase.use().executeUpdate(sql) == 0) {
				sendResponse(1, null);
				return;
			}
			Redis.use("group1_db0").hset("{user}:" + uid, "type", value + "");
			break;
		case "mng":
			sql = String.format("update account set mng=%s where id=%s", value, uid);
			if (DataBase.use().executeUpdate(sql) == 0) {
				sendResponse(1, null);
				return;
			}
			Redis.use("group1_db0").hset("{user}:" + uid, "mng", value + "");
			break;
		}

		// Unknown keys fall through the switch and still answer 0 without writing anything.
		sendResponse(0, null);
	}
}
