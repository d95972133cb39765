// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.entity;

/** A JSON object. */
public interface ITObject {
	int getInt(String key);

	/** The value as a string, or null for an absent key. */
	String getString(String key);

	ITArray getTArray(String key);

	boolean containsKey(String key);

	void putInt(String key, int value);

	void putString(String key, String value);

	void putBoolean(String key, boolean value);

	void putTObject(String key, ITObject value);

	String toJson();
}
