// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.entity;

public interface ITArray {
	int size();

	int getInt(int index);

	String getUtfString(int index);

	ITObject getTObject(int index);

	void addTObject(ITObject value);

	String toJson();
}
