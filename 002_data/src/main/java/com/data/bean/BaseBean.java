/*
 * Base record for a cached Redis hash, filled from its field map.
 */
package com.data.bean;

import java.util.Map;

public abstract class BaseBean {
	
	public int id;
	
	public boolean del;	// 已删除,缓存不再返回
	
	public String redis_key;
	
	public abstract void fillData(Map<String, String> map);
}
