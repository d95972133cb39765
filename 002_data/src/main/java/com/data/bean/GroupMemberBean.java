/*
 * Fills one group member's fields from a Redis hash and sets del when the hash is empty or its opt
 * value is not 1. Fields after join_time are optional and keep their current value when absent.
 */
package com.data.bean;

import java.util.Map;

public class GroupMemberBean extends BaseBean {
	
	public int groupId;
	
	public int parentId;  // 父级id
	public int partnerLev; // 合伙人的级数

	public int lev;       //权限
	public int ban;		// 是否被禁止
	public int top_time;
	public int join_time;
	public int last_time;
	public int permission = 0;
	public int score = 0;
	public int queueid = 0;
	public int seeid = 0;

	/**
	 * groupId comes only from the constructor; fillData never sets it.
	 */
	public GroupMemberBean(int groupId)
	{
		this.groupId = groupId;
	}

	@Override
    public void fillData(Map<String , String> map)
	{
	  if(map.isEmpty())
	  {
		  del = true;
		  return;
	  }
	  // opt is checked before any other field, so a member with opt other than 1 is dropped
	  // without parsing the rest.
	  int opt = Integer.parseInt(map.get("opt"));
	  if(1 != opt)
	  {
		  //用户不在群内了
		  del = true;
		  return;
	  }

	  // The member's id is taken from the uid field.
	  id = Integer.parseInt(map.get("uid"));

	  parentId = Integer.parseInt(map.get("parentId"));
	  partnerLev = Integer.parseInt(map.get("partnerLev"));

	  lev = Integer.parseInt(map.get("lev"));
	  ban = Integer.parseInt(map.get("ban"));
	  top_time = Integer.parseInt(map.get("top_time"));
	  join_time = Integer.parseInt(map.get("join_time"));
	  // last_time, permission, score, queueid and seeid may be missing; each absent one keeps its
	  // prior value, which is 0 on a new bean.
	  if(map.containsKey("last_time")) {
		  last_time = Integer.parseInt(map.get("last_time"));
	  }
	  if(map.containsKey("permission")) {
		  permission = Integer.parseInt(map.get("permission"));
	  }
	  if(map.containsKey("score")) {
		  score = Integer.parseInt(map.get("score"));
	  }
	  if(map.containsKey("queueid")) {
		  queueid = Integer.parseInt(map.get("queueid"));
	  }
	  if(map.containsKey("seeid")) {
		  seeid = Integer.parseInt(map.get("seeid"));
	  }
  }
	
}
