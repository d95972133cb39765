/*
 * Group record filled from a Redis hash map, where an empty map marks the group deleted.
 */
package com.data.bean;

import com.data.cache.GroupMemberCache;
import com.data.cache.GroupPlayCache;

import java.util.Map;

public class GroupBean extends BaseBean {
	
	public int owner;	// 圈主
	
	public int pay_type;
	
	public GroupMemberCache memberCache;
	
	public GroupPlayCache playCache;
	
	@Override
	public void fillData(Map<String, String> map)
	{
		// An empty map means the hash is gone, so the cache returns null for it.
		if(map.isEmpty())
		{
			del = true;
			return;
		}
		id = Integer.parseInt(map.get("id"));
		owner = Integer.parseInt(map.get("owner"));
		pay_type = Integer.parseInt(map.get("pay_type"));
	}
}
