/*
 * Accumulates per-member group statistics in Redis for a round: valid rounds, valid diamonds,
 * round counts, win totals and HP consumption. Each is added to the member and to entries of the
 * parent list from Utility.getMemberParents. Parent lookups and member-set writes use a
 * group1_db10 connection, while counters go into the caller's pipeline9, so the caller must sync
 * that pipeline before they take effect. Rollups are split into all-ancestor keys, per-pid keys,
 * and d_ keys limited to the list head and the member itself.
 */
package com.bradalix.mgr;

import com.data.cache.GroupCache;
import com.data.util.CountUtil;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class Utils {
	public static final void countValidAndTotal(Jedis jedis10,Pipeline pipeline9,int uid,int groupId,int pid,int valid_count,int valid_diamo,int all_count){
		if(valid_count>0){
			// The braces around the group id form a Redis Cluster hash tag, so all keys of one
			// group hash to the same slot.
			String gmv=String.format("g{%s}:m%s:valid_round",groupId,uid);
			CountUtil.countLogByDay30(gmv, valid_count, pipeline9);
			CountUtil.countLogByDay30(gmv+"_self", valid_count, pipeline9);
		}
		
		if(valid_diamo>0){
			String gmv=String.format("g{%s}:m%s:valid_diamo",groupId,uid);
			CountUtil.countLogByDay30(gmv, valid_diamo, pipeline9);
			CountUtil.countLogByDay30(gmv+"_self", valid_diamo, pipeline9);
		}
		
		// The member's round_log counts one round whether or not it was valid. The _self keys are
		// written only for the member, never for ancestors.
		String gmr=String.format("g{%s}:m%s:round_log",groupId,uid);
		CountUtil.countLogByDay30(gmr, 1, pipeline9,true);
		CountUtil.countLogByDay30(gmr+"_self", 1, pipeline9,true);
		
		List<Integer> par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		// With no parents, only the member's own keys above are updated.
		if (par_list == null || par_list.size() <= 0)
			return;
		
		if(valid_count>0){
			for(int i=0;i<par_list.size();i++){
				int par=par_list.get(i);
				if(par!=uid){
					String gmv=String.format("g{%s}:m%s:valid_round",groupId,par);
					CountUtil.countLogByDay30(gmv, valid_count, pipeline9);
				}
				
				String gmvp=String.format("g{%s}:m%s:valid_round:p%s",groupId,par,pid);
				CountUtil.countLogByDay30(gmvp, valid_count, pipeline9);
				
				String gmvp2=String.format("g{%s}:m%s:valid_round2:p%s",groupId,par,pid);
				CountUtil.countLogByDay30(gmvp2, valid_count, pipeline9);
				
				// The d_ keys go to the list head, and to the member if it appears in the list.
				// For uid 100, parents [100, 40, 7] credit only 100, and [40, 7] credit only 40.
				boolean add_uid=uid==par||i==0;
				if(add_uid){//只统计直接上级和自己
					String gmv=String.format("g{%s}:m%s:d_valid_round",groupId,par);
					CountUtil.countLogByDay30(gmv, valid_count, pipeline9);
				}
			}
		}
		
		for(int i=0;i<par_list.size();i++){
			int par=par_list.get(i);
			if(par!=uid){
				gmr=String.format("g{%s}:m%s:round_log",groupId,par);
				CountUtil.countLogByDay30(gmr, 1, pipeline9,true);	
			}
			
			// The per-pid diamond and all_count keys include the entry equal to the member, and
			// they are added even when the amounts are zero.
			gmr=String.format("g{%s}:m%s:valid_diamo:p%s",groupId,par,pid);
			CountUtil.countLogByDay30(gmr, valid_diamo, pipeline9);
			
			gmr=String.format("g{%s}:m%s:all_count:p%s",groupId,par,pid);
			CountUtil.countLogByDay30(gmr, all_count, pipeline9,true);
			boolean add_uid=uid==par||i==0;
			if(add_uid){//只统计直接上级和自己
				gmr=String.format("g{%s}:m%s:d_round_log",groupId,par);
				CountUtil.countLogByDay30(gmr, 1, pipeline9,true);
			}
		}
	}
	
	//统计局有效数据
	public static final void countValidAndTotal(Pipeline pipeline9,ITArray playerList,int groupId,int pid,int valid_count,int valid_diamo,int all_count){
		// One db10 connection serves every player in the list and is closed in finally, even if a
		// lookup throws.
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try{
			for(int i=0;i<playerList.size();i++){
				int uid=playerList.getInt(i);
				countValidAndTotal(jedis10,pipeline9,uid,groupId,pid,valid_count,valid_diamo,all_count);
			}
		}finally{
			jedis10.close();
		}
	}

	public static final void countRoundWin(Pipeline pipeline9,int groupId,int pid,int uid,boolean win,int score){
		List<Integer> par_list=null;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try{
			par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
			
			Pipeline pipeline10=jedis10.pipelined();
			if (par_list == null) return;
			String key = String.format("g{%s}:m%s:total_win",groupId, uid);
			CountUtil.countLogByDay30(key, score, pipeline9);
			CountUtil.countLogByDay30(key+"_self", score, pipeline9);
			
			for(int i=0;i<par_list.size();i++){
				int par=par_list.get(i);
				boolean add_uid=uid==par||i==0;
				if(add_uid){//只统计直接上级和自己
					key = String.format("g{%s}:m%s:d_total_win",groupId,par);
					CountUtil.countLogByDay30(key, score, pipeline9);
				}
				//把成员加入上级的成员列表
				String mlk = GroupCache.genMemberListKey(groupId, par);
				// The member is added to each listed parent's member set, including its own set
				// when it appears in the list. These sadd calls go through pipeline10 and reach
				// Redis at sync.
				pipeline10.sadd(mlk,uid+"");
				
				if(par==uid)continue;
				key = String.format("g{%s}:m%s:total_win",groupId, par);
				CountUtil.countLogByDay30(key, score, pipeline9);
			}
			pipeline10.sync();
		}finally{
			jedis10.close();
		}
	}
	
	public static final void countHpconsume(Pipeline pipeline9,int groupId,int uid,int pump,int hp){
		List<Integer> par_list=null;
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try{
			par_list = Utility.getMemberParents(jedis10, groupId, uid, true);
		}finally{
			jedis10.close();
		}
		
		if (par_list == null) return;
		
		if (hp != 0) {
			String key = String.format("g{%s}:m%s:hp_consume_log", groupId, uid);
			CountUtil.countLogByDay(key, hp, pipeline9);
		}
		int day=DateUtils.getBeginDay();
		
		boolean self=par_list.get(0)==uid;
		
		for(int i=0;i<par_list.size();i++){
			int par=par_list.get(i);
			// Per-uid hash fields go to the list head, and also to index 1 when the head is the
			// member. For uid 100, [100, 40, 7] credits 100 and 40, while [40, 7] credits only 40;
			// every parent gets the total field.
			boolean add_uid=i==0||(i<=1&&self);
			
			if(pump>0){
				String key = String.format("g%s:hp_cost:par%s_%s", groupId,par,day);
				pipeline9.hincrBy(key, "total", pump);
				if(add_uid)pipeline9.hincrBy(key, uid+"", pump);
				// Each daily hash expires 172800 seconds (two days) after its last write.
				pipeline9.expire(key, 2*24*60*60);
			}
			
			if (hp != 0) {
				if (uid != par) {
					String key = String.format("g{%s}:m%s:hp_consume_log", groupId, par);
					CountUtil.countLogByDay(key, hp, pipeline9);
				}
				String key = String.format("g%s:hp_consume:par%s_%s", groupId,par,day);
				pipeline9.hincrBy(key, "total", hp);
				if(add_uid)pipeline9.hincrBy(key, uid+"", hp);
				pipeline9.expire(key, 2*24*60*60);
			}
		}
	}
}
