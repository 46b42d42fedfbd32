// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.entity;

public interface ITObject {
	int getInt(String key);

	void putInt(String key, int value);

	String getUtfString(String key);

	void putUtfString(String key, String value);

	ITArray getTArray(String key);

	void putTArray(String key, ITArray value);

	String toJson();
}
