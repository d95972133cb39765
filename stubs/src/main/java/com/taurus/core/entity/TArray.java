// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.entity;

import org.json.JSONArray;

/** ITArray over org.json. */
public class TArray implements ITArray {
	final JSONArray json;

	TArray(JSONArray json) {
		this.json = json;
	}

	public static ITArray newInstance() {
		return new TArray(new JSONArray());
	}

	public static ITArray newFromJsonData(String json) {
		return new TArray(new JSONArray(json));
	}

	@Override
	public int size() {
		return json.length();
	}

	@Override
	public int getInt(int index) {
		return json.getInt(index);
	}

	@Override
	public ITObject getTObject(int index) {
		return new TObject(json.getJSONObject(index));
	}

	@Override
	public void addInt(int value) {
		json.put(value);
	}

	@Override
	public void addTObject(ITObject value) {
		json.put(((TObject) value).json);
	}

	@Override
	public void clear() {
		json.clear();
	}

	@Override
	public String toJson() {
		return json.toString();
	}
}
