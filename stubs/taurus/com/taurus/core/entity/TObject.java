// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A JSON object held by fastjson; values put in it are seen by every holder of the same object. */
public class TObject implements ITObject {
	final JSONObject data;

	TObject(JSONObject data) {
		this.data = data;
	}

	public static TObject newInstance() {
		return new TObject(new JSONObject(true));
	}

	public static TObject newFromJsonData(String json) {
		return new TObject(JSON.parseObject(json));
	}

	public int getInt(String key) {
		return data.getIntValue(key);
	}

	public void putInt(String key, int value) {
		data.put(key, value);
	}

	public String getUtfString(String key) {
		return data.getString(key);
	}

	public void putUtfString(String key, String value) {
		data.put(key, value);
	}

	public ITArray getTArray(String key) {
		return new TArray(data.getJSONArray(key));
	}

	public void putTArray(String key, ITArray value) {
		data.put(key, ((TArray) value).data);
	}

	public String toJson() {
		return data.toJSONString();
	}
}
