// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.entity;

/** A JSON array. */
public interface ITArray {
	int size();

	int getInt(int index);

	ITObject getTObject(int index);

	void addInt(int value);

	void addTObject(ITObject value);

	void clear();

	String toJson();
}
