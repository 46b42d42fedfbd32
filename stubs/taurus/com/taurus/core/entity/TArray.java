// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

/** A JSON array held by fastjson; the objects got from it are the ones it holds. */
public class TArray implements ITArray {
	final JSONArray data;

	TArray(JSONArray data) {
		this.data = data;
	}

	public static TArray newInstance() {
		return new TArray(new JSONArray());
	}

	public static TArray newFromJsonData(String json) {
		return new TArray(JSON.parseObject(json, JSONArray.class, Feature.OrderedField));
	}

	public int size() {
		return data.size();
	}

	public int getInt(int index) {
		return data.getIntValue(index);
	}

	public String getUtfString(int index) {
		return data.getString(index);
	}

	public ITObject getTObject(int index) {
		return new TObject(data.getJSONObject(index));
	}

	public void addTObject(ITObject value) {
		data.add(((TObject) value).data);
	}

	public String toJson() {
		return data.toJSONString();
	}
}
