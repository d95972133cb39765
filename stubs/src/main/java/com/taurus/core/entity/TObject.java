// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.entity;

import org.json.JSONObject;

/** ITObject over org.json. */
public class TObject implements ITObject {
	final JSONObject json;

	TObject(JSONObject json) {
		this.json = json;
	}

	public static ITObject newInstance() {
		return new TObject(new JSONObject());
	}

	public static ITObject newFromJsonData(String json) {
		return new TObject(new JSONObject(json));
	}

	@Override
	public int getInt(String key) {
		return json.getInt(key);
	}

	@Override
	public String getString(String key) {
		return json.optString(key, null);
	}

	@Override
	public ITArray getTArray(String key) {
		return new TArray(json.getJSONArray(key));
	}

	@Override
	public boolean containsKey(String key) {
		return json.has(key);
	}

	@Override
	public void putInt(String key, int value) {
		json.put(key, value);
	}

	@Override
	public void putString(String key, String value) {
		json.put(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		json.put(key, value);
	}

	@Override
	public void putTObject(String key, ITObject value) {
		json.put(key, ((TObject) value).json);
	}

	@Override
	public String toJson() {
		return json.toString();
	}
}
