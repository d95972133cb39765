/*
 * Records a member's hit-point changes for one group and spreads the fees taken from them up a
 * chain of parent members. processGroup reads the settlement fields from param and issues
 * stored-procedure log calls through hpConsume for the settlement amount and for each fee. It
 * updates daily Redis counters on a db9 connection, then opens a pipeline on that connection. For
 * each fee type that has a reward value it calls to_reward, xipai_to_reward or anchou_to_reward.
 * These credit each parent's reward_hp total in db10, copy it into group_member, insert
 * group_hp_log rows, and queue counter updates that the single pipeline.sync() at the end sends;
 * whatever the parents do not take goes to the group owner from GroupCache.
 */
package com.bradalix.mgr.handler;

import com.data.bean.GroupBean;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.util.ConsumeCode;
import com.data.util.CountUtil;
import com.data.util.Utility;
import com.bradalix.mgr.IHandler;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.sql.SQLException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Handler used through IHandler; only the group entry point does any work.
 */
public class HandlerHpConsume implements IHandler {
    static Logger log = Logger.getLogger(HandlerHpConsume.class);

    static final String DB = "group1_db10";

    // escapes a value placed inside a quoted SQL string literal
    private static String escapeSql(String value) {
        // Doubles each backslash and then each single quote, so it's becomes it''s and a\b becomes
        // a\\b; null passes through as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // renders a value as a quoted SQL string literal, or NULL when absent
    private static String sqlString(String value) {
        // Used for roomid in the INSERTs: a null room gives the bare keyword NULL instead of
        // quoted text, and anything else is escaped and wrapped in single quotes.
        return value == null ? "NULL" : "'" + escapeSql(value) + "'";
    }

    private static boolean hpConsume(int gid, int uid, int pid, int hp, int cur_hp, int reason, String roomid, int time, String desc)
            throws SQLException
    {
        // The procedure takes pid after reason, not in this method's parameter order. Because
        // roomid and desc go through escapeSql into a quoted %s, a null there becomes the quoted
        // text null.
        String sql = String.format("{call sp_update_hp(%s,%s,%s,%s,%s,%s,'%s',%s,'%s')}", gid,uid,hp,cur_hp,reason,pid,escapeSql(roomid),time,escapeSql(desc));
        // Hands the call to Utility.evtdb with the group id and the code 2.
        Utility.evtdb(gid, 2, sql);

        // Returns false in every case, and the callers here ignore the result.
        return false;
    }

    /**
     * Per-user entry point: does nothing and returns 0; this handler's work is in processGroup.
     */
    @Override
    public int process(int uid, ITObject param) throws Exception {

        return 0;
    }

    /**
     * Distributes one fee over the parent chain in prs. processGroup passes its fee as real_pump
     * and its reward value as pump, so here pump is the base the percentages scale and real_pump
     * is the total the owner's remainder is taken from. Each credited parent share adds to
     * useValue, and after the loop the group owner gets real_pump minus useValue. The
     * countLogByDay30 calls only queue onto pipeline, and nothing they queue reaches Redis until
     * the caller syncs it.
     */
    private void to_reward(Pipeline pipeline, int uid,String prs, int rewardType, int valueType, int real_pump, int pump,int groupId, int pid, String roomid, int time, int max_player) throws Exception {
        int useValue = 0;
        if(StringUtil.isNotEmpty(prs)){
            // Per-player split written to the round column, e.g. max_player 4 gives 25 and 3 gives
            // 33; a max_player of 0 throws ArithmeticException here, before any credit.
            int round = 100/max_player;
            // prs is a JSON array of parent id p with cumulative percent r; the loop walks it from
            // the last entry to the first.
            ITArray list = TArray.newFromJsonData(prs);
            //list:[{"p":parentId,"r":percent}, ...]
            for(int i = list.size() - 1; i >= 0; i--) {
                ITObject obj1 = list.getTObject(i);
                int parentId = obj1.getInt("p");
                // A missing r counts as 0 percent for this entry.
                int rewardPercent = 0;

                if(obj1.containsKey("r")){
                    rewardPercent = obj1.getInt("r");
                }

                int rv = 0;
                // Each entry keeps only the part of its percent above the entry before it: with
                // [{p:10,r:30},{p:20,r:50}], entry 1 gets 50-30 = 20 and entry 0 gets its full 30.
                // If the previous entry has no r, this entry keeps its whole percent.
                if(i > 0){
                   ITObject obj2 = list.getTObject(i-1);
                   if(obj2.containsKey("r") == false){
                       rv = rewardPercent;
                   }else {
                       rv = (rewardPercent - obj2.getInt("r"));
                   }
                }else {
                    rv = rewardPercent;
                }
                int reward_value = rv;
                // valueType 1 scales the percent against pump with rounding: pump 200 gives
                // round(200*0.20) = 40 for entry 1 and 60 for entry 0, so useValue ends at 100.
                // Any other valueType credits the percent figure itself as points.
                if(valueType == 1){
                    reward_value = Math.round(pump * (rv / 100f));
                }else {
                    if(rewardType == 2){
                        // With rewardType 2 the point figure is split by player count using
                        // integer division, e.g. 20 over 4 players gives 5, and 10 over 3 gives 3.
                        reward_value = (reward_value / max_player);
                    }
                }

                // A negative share, from an entry whose percent is below the one before it, is
                // skipped entirely: no credit, log or counters. A share of zero still runs every
                // step below.
                if( reward_value < 0){
                    continue;
                }

                String key = String.format("g{%s}:m%s:reward_hp", groupId,parentId);
                // Adds the share to the parent's running reward total in db10.
                Redis.use("group1_db10").incrBy(key, reward_value);

                // Copies the Redis total, read right after the increment, into
                // group_member.reward_hp, so the row holds the total and not the delta; evtdb gets
                // the group id and code 1.
                String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), parentId, groupId);
                Utility.evtdb(groupId,1 ,rewardsql);

                // Counts only shares actually credited, so skipped negative entries leave more for
                // the owner.
                useValue +=reward_value;

                // A db9 connection taken apart from the caller's pipeline, used for the counter
                // whose returned value becomes cur_hp in the log row; it is closed in finally even
                // when the INSERT fails.
                Jedis jedis9 = Redis.use("group1_db9").getJedis();
                try {
                    String desc = "" + uid;
                    long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, parentId),reward_value , jedis9);

                    // info holds the id of the player whose fee is being shared; pid, time and
                    // round come from the call's arguments.
                    String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round, info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,parentId,ConsumeCode.HP_PARTNER_REWARD,reward_value,cur_hp,pid,sqlString(roomid),time,round,desc);
                    DataBase.use().executeUpdate(sql);

                } finally {
                    jedis9.close();
                }
                // From here on the counters are queued on the shared pipeline; key still names the
                // reward_hp key, so that key also gets a daily count of the share.
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //总账
                key = String.format("g{%s}:m%s:reward_log", groupId,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //玩家下分统计
                key = String.format("g{%s}:m%s:p%s:reward_log", groupId,parentId,pid);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点给指定玩家统计
                key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,uid,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点直属玩家统计
                boolean add_uid = uid == parentId || i == 0;
                // The direct-reward counter moves for the first entry of the chain, or for an
                // entry that is the player uid himself.
                if(add_uid){
                    key = String.format("g{%s}:m%s:d_reward", groupId,parentId);
                    CountUtil.countLogByDay30(key, reward_value, pipeline);
                }
                //返点全部上分玩家的累计
                if(i > 0){
                    // Every entry earlier in the chain also gets this parent's share added to its
                    // own reward_log_to:par counter for this parent. The player uid is skipped
                    // because uid's counter was already bumped just above.
                    for(int j = i - 1; j >= 0; j--) {
                        ITObject obj2 = list.getTObject(j);
                        int subId  = obj2.getInt("p");
                        //退水用户自己点击下分不再重复
                        if(subId != uid){
                            key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,subId,parentId);
                            CountUtil.countLogByDay30(key, reward_value, pipeline);
                        }
                    }
                }
                //消耗统计
                CountUtil.countLogByDay30(String.format("g%s:hp_cost:m%s:p%s", groupId, parentId,pid),pump , pipeline);
                //总账
                CountUtil.countLogByDay30(String.format("g%s:hp_reward", groupId),reward_value , pipeline);
            }
        }
        // The owner step runs even when prs is empty, in which case useValue is 0 and the owner
        // receives all of real_pump; if GroupCache has no group, nothing goes to the owner.
        GroupBean gb = GroupCache.getGroup(groupId);
        if(gb != null){
            int round = 100/max_player;
            // Example: real_pump 150 less useValue 100 leaves 50 for the owner. If the shares add
            // up to more than real_pump, leftValue is negative and incrBy lowers the owner's total
            // by that much.
            int leftValue = real_pump - useValue;
            String key = String.format("g{%s}:m%s:reward_hp", groupId,gb.owner);
            Redis.use("group1_db10").incrBy(key, leftValue);

            String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), gb.owner, groupId);
            Utility.evtdb(groupId,1 ,rewardsql);

            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //总账
            key = String.format("g{%s}:m%s:reward_log", groupId,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //玩家下分统计
            key = String.format("g{%s}:m%s:p%s:reward_log", groupId,gb.owner,pid);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点给指定玩家统计
            key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,uid,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点直属玩家统计
            boolean add_uid = uid == gb.owner;
            // Unlike in the chain loop, the owner's direct-reward counter moves only when the
            // player is the owner.
            if(add_uid){
                key = String.format("g{%s}:m%s:d_reward", groupId,gb.owner);
                CountUtil.countLogByDay30(key, leftValue, pipeline);
            }
            Jedis jedis9 = Redis.use("group1_db9").getJedis();
            try {
                String desc = "" + uid;
                long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, gb.owner),leftValue , jedis9);

                // The owner's row uses the same reason, room, time and round as the parents' rows,
                // with leftValue as hp.
                String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,gb.owner,ConsumeCode.HP_PARTNER_REWARD,leftValue,cur_hp,pid,sqlString(roomid),time,round,desc);
                DataBase.use().executeUpdate(sql);

            } finally {
                jedis9.close();
            }
        }

    }


    /**
     * Same flow as to_reward for the anchou fee, with percentages under key a, reason
     * HP_PARTNER_ANCHOU_REWARD and anchou_ counter names. Credits still land on the same reward_hp
     * key in db10, and the countLogByDay3 counter is the shared hp_reward one. When valueType is
     * not 1, the percent figure is credited unchanged, with no split by max_player.
     */
    private void anchou_to_reward(Pipeline pipeline, int uid,String prs, int rewardType, int valueType, int real_pump, int pump,int groupId, int pid, String roomid, int time, int max_player) throws Exception {
        log.info("uid:"+uid+"prs:"+prs+"valueType:"+valueType+"real_pump:"+real_pump+"pump:"+pump+"groupId:"+groupId+"pid:"+pid+"time:"+time+"max_player:"+max_player);
        int useValue = 0;
        log.info("uid:"+uid+"prs:"+StringUtil.isNotEmpty(prs)+"time:"+time);
        if(StringUtil.isNotEmpty(prs)){
            int round = 100/max_player;
            ITArray list = TArray.newFromJsonData(prs);
            log.info("uid:"+uid+"size:"+list.size()+"time:"+time);
            //list:[{"p":parentId,"a":percent}, ...]
            for(int i = list.size() - 1; i >= 0; i--) {
                ITObject obj1 = list.getTObject(i);
                int parentId = obj1.getInt("p");
                int rewardPercent = 0;

                if(obj1.containsKey("a")){
                    rewardPercent = obj1.getInt("a");
                }

                // As in to_reward, each entry keeps the part of its percent above the previous
                // entry's a, e.g. a of 40 after an entry with 15 gives 25; a missing a on the
                // previous entry leaves the whole percent.
                int rv = 0;
                if(i > 0){
                    ITObject obj2 = list.getTObject(i-1);
                    if(obj2.containsKey("a") == false){
                        rv = rewardPercent;
                    }else {
                        rv = (rewardPercent - obj2.getInt("a"));
                    }
                }else {
                    rv = rewardPercent;
                }
                int reward_value = rv;
                if(valueType == 1){
                    // Example: pump 80, which is processGroup's anchou_reward_value, with a share
                    // of 25 percent gives round(80*0.25) = 20.
                    reward_value = Math.round(pump * (rv / 100f));
                }
                log.info("uid:"+uid+"reward_value:"+reward_value+"time:"+time);

                // As in to_reward, negative shares are skipped and a zero share is still logged
                // and counted.
                if( reward_value < 0){
                    continue;
                }

                String key = String.format("g{%s}:m%s:reward_hp", groupId,parentId);
                Redis.use("group1_db10").incrBy(key, reward_value);

                String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), parentId, groupId);
                Utility.evtdb(groupId,1 ,rewardsql);

                useValue +=reward_value;

                Jedis jedis9 = Redis.use("group1_db9").getJedis();
                try {
                    String desc = "" + uid;
                    long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, parentId),reward_value , jedis9);

                    String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,parentId,ConsumeCode.HP_PARTNER_ANCHOU_REWARD,reward_value,cur_hp,pid,sqlString(roomid),time,round,desc);
                    log.info("uid:"+uid+"sql:"+sql+"time:"+time);
                    DataBase.use().executeUpdate(sql);

                } finally {
                    jedis9.close();
                }
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //总账
                key = String.format("g{%s}:m%s:anchou_reward_log", groupId,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //玩家下分统计
                key = String.format("g{%s}:m%s:p%s:anchou_reward_log", groupId,parentId,pid);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点给指定玩家统计
                key = String.format("g{%s}:m%s:anchou_reward_log_to:par%s", groupId,uid,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点直属玩家统计
                boolean add_uid = uid == parentId || i == 0;
                if(add_uid){
                    key = String.format("g{%s}:m%s:d_anchou_reward", groupId,parentId);
                    CountUtil.countLogByDay30(key, reward_value, pipeline);
                }
                //返点全部上分玩家的累计
                if(i > 0){
                    for(int j = i - 1; j >= 0; j--) {
                        ITObject obj2 = list.getTObject(j);
                        int subId  = obj2.getInt("p");
                        //退水用户自己点击下分不再重复
                        if(subId != uid){
                            key = String.format("g{%s}:m%s:anchou_reward_log_to:par%s", groupId,subId,parentId);
                            CountUtil.countLogByDay30(key, reward_value, pipeline);
                        }
                    }
                }
                //消耗统计
                CountUtil.countLogByDay30(String.format("g%s:anchou_hp_cost:m%s:p%s", groupId, parentId,pid),pump , pipeline);
                //总账
                CountUtil.countLogByDay30(String.format("g%s:anchou_hp_reward", groupId),reward_value , pipeline);
            }
        }
        GroupBean gb = GroupCache.getGroup(groupId);
        if(gb != null){
            int round = 100/max_player;
            // leftValue is the anchou fee less what the chain took; with anchou 30 and shares
            // totalling 20, the owner gets 10.
            int leftValue = real_pump - useValue;
            String key = String.format("g{%s}:m%s:reward_hp", groupId,gb.owner);
            Redis.use("group1_db10").incrBy(key, leftValue);

            String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), gb.owner, groupId);
            Utility.evtdb(groupId,1 ,rewardsql);

            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //总账
            key = String.format("g{%s}:m%s:anchou_reward_log", groupId,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //玩家下分统计
            key = String.format("g{%s}:m%s:p%s:anchou_reward_log", groupId,gb.owner,pid);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点给指定玩家统计
            key = String.format("g{%s}:m%s:anchou_reward_log_to:par%s", groupId,uid,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点直属玩家统计
            boolean add_uid = uid == gb.owner;
            if(add_uid){
                key = String.format("g{%s}:m%s:d_anchou_reward", groupId,gb.owner);
                CountUtil.countLogByDay30(key, leftValue, pipeline);
            }
            Jedis jedis9 = Redis.use("group1_db9").getJedis();
            try {
                String desc = "" + uid;
                long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, gb.owner),leftValue , jedis9);

                String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,gb.owner,ConsumeCode.HP_PARTNER_ANCHOU_REWARD,leftValue,cur_hp,pid,sqlString(roomid),time,round,desc);
                DataBase.use().executeUpdate(sql);

            } finally {
                jedis9.close();
            }
        }
    }

    /**
     * Same flow as anchou_to_reward for the xipai fee: percentages under key x, reason
     * HP_PARTNER_XIPAI_REWARD and xipai_ counter names. When valueType is not 1 there is again no
     * split by max_player. processGroup passes the xipai fee as real_pump and xipai_reward_value
     * as pump.
     */
    private void xipai_to_reward(Pipeline pipeline, int uid,String prs, int rewardType, int valueType, int real_pump, int pump,int groupId, int pid, String roomid, int time, int max_player) throws Exception {
        log.info("xipai uid:"+uid+"prs:"+prs+"time:"+time);
        int useValue = 0;
        log.info("xipaiuid:"+uid+"prs:"+StringUtil.isNotEmpty(prs)+"time:"+time);
        if(StringUtil.isNotEmpty(prs)){
            log.info("xipaiok uid:"+uid+"prs:"+prs+"time:"+time);
            int round = 100/max_player;
            ITArray list = TArray.newFromJsonData(prs);
            //list:[{"p":parentId,"x":percent}, ...]
            for(int i = list.size() - 1; i >= 0; i--) {
                ITObject obj1 = list.getTObject(i);
                int parentId = obj1.getInt("p");
                int rewardPercent = 0;

                if(obj1.containsKey("x")){
                    rewardPercent = obj1.getInt("x");
                }

                int rv = 0;
                if(i > 0){
                    ITObject obj2 = list.getTObject(i-1);
                    if(obj2.containsKey("x") == false){
                        rv = rewardPercent;
                    }else {
                        // e.g. x of 60 after an entry with 45 leaves 15 for this parent.
                        rv = (rewardPercent - obj2.getInt("x"));
                    }
                }else {
                    rv = rewardPercent;
                }
                int reward_value = rv;
                if(valueType == 1){
                    // Example: pump 50 and a share of 15 percent gives Math.round of about 7.5,
                    // which is 8.
                    reward_value = Math.round(pump * (rv / 100f));
                }

                if( reward_value < 0){
                    continue;
                }

                String key = String.format("g{%s}:m%s:reward_hp", groupId,parentId);
                Redis.use("group1_db10").incrBy(key, reward_value);

                String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), parentId, groupId);
                Utility.evtdb(groupId,1 ,rewardsql);

                useValue +=reward_value;

                Jedis jedis9 = Redis.use("group1_db9").getJedis();
                try {
                    String desc = "" + uid;
                    long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, parentId),reward_value , jedis9);

                    String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,parentId,ConsumeCode.HP_PARTNER_XIPAI_REWARD,reward_value,cur_hp,pid,sqlString(roomid),time,round,desc);
                    DataBase.use().executeUpdate(sql);

                } finally {
                    jedis9.close();
                }
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //总账
                key = String.format("g{%s}:m%s:xipai_reward_log", groupId,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //玩家下分统计
                key = String.format("g{%s}:m%s:p%s:xipai_reward_log", groupId,parentId,pid);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点给指定玩家统计
                key = String.format("g{%s}:m%s:xipai_reward_log_to:par%s", groupId,uid,parentId);
                CountUtil.countLogByDay30(key, reward_value, pipeline);
                //返点直属玩家统计
                boolean add_uid = uid == parentId || i == 0;
                if(add_uid){
                    key = String.format("g{%s}:m%s:d_xipai_reward", groupId,parentId);
                    CountUtil.countLogByDay30(key, reward_value, pipeline);
                }
                //返点全部上分玩家的累计
                if(i > 0){
                    for(int j = i - 1; j >= 0; j--) {
                        ITObject obj2 = list.getTObject(j);
                        int subId  = obj2.getInt("p");
                        //退水用户自己点击下分不再重复
                        if(subId != uid){
                            key = String.format("g{%s}:m%s:xipai_reward_log_to:par%s", groupId,subId,parentId);
                            CountUtil.countLogByDay30(key, reward_value, pipeline);
                        }
                    }
                }
                //消耗统计
                CountUtil.countLogByDay30(String.format("g%s:xipai_hp_cost:m%s:p%s", groupId, parentId,pid),pump , pipeline);
                //总账
                CountUtil.countLogByDay30(String.format("g%s:xipai_hp_reward", groupId),reward_value , pipeline);
            }
        }
        GroupBean gb = GroupCache.getGroup(groupId);
        if(gb != null){
            int round = 100/max_player;
            // leftValue is the xipai fee less the shares credited to the chain.
            int leftValue = real_pump - useValue;
            String key = String.format("g{%s}:m%s:reward_hp", groupId,gb.owner);
            Redis.use("group1_db10").incrBy(key, leftValue);

            String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), gb.owner, groupId);
            Utility.evtdb(groupId,1 ,rewardsql);

            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //总账
            key = String.format("g{%s}:m%s:xipai_reward_log", groupId,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //玩家下分统计
            key = String.format("g{%s}:m%s:p%s:xipai_reward_log", groupId,gb.owner,pid);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点给指定玩家统计
            key = String.format("g{%s}:m%s:xipai_reward_log_to:par%s", groupId,uid,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点直属玩家统计
            boolean add_uid = uid == gb.owner;
            if(add_uid){
                key = String.format("g{%s}:m%s:d_xipai_reward", groupId,gb.owner);
                CountUtil.countLogByDay30(key, leftValue, pipeline);
            }
            Jedis jedis9 = Redis.use("group1_db9").getJedis();
            try {
                String desc = "" + uid;
                long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, gb.owner),leftValue , jedis9);

                String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,gb.owner,ConsumeCode.HP_PARTNER_XIPAI_REWARD,leftValue,cur_hp,pid,sqlString(roomid),time,round,desc);
                DataBase.use().executeUpdate(sql);

            } finally {
                jedis9.close();
            }
        }
    }


    /**
     * Credits an amount to the group owner with no parent chain. It updates the same reward_hp
     * total, group_member row, reward_log counters and group_hp_log row as the owner step of
     * to_reward, and does nothing when GroupCache has no group for groupId.
     */
    private void to_mengzhu_reward(Pipeline pipeline, int uid,String prs, int rewardType, int valueType, int real_pump, int pump,int groupId, int pid, String roomid, int time, int max_player) throws Exception {

        GroupBean gb = GroupCache.getGroup(groupId);
        if(gb != null){
            int round = 100/max_player;
            // The owner takes the whole amount, so there is no useValue to subtract.
            int leftValue = real_pump;
            String key = String.format("g{%s}:m%s:reward_hp", groupId,gb.owner);
            Redis.use("group1_db10").incrBy(key, leftValue);

            String rewardsql = String.format("update group_member set reward_hp = %s where uid = %s AND groupId = %s", Redis.use("group1_db10").get(key), gb.owner, groupId);
            Utility.evtdb(groupId,1 ,rewardsql);

            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //总账
            key = String.format("g{%s}:m%s:reward_log", groupId,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //玩家下分统计
            key = String.format("g{%s}:m%s:p%s:reward_log", groupId,gb.owner,pid);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点给指定玩家统计
            key = String.format("g{%s}:m%s:reward_log_to:par%s", groupId,uid,gb.owner);
            CountUtil.countLogByDay30(key, leftValue, pipeline);
            //返点直属玩家统计
            boolean add_uid = uid == gb.owner;
            if(add_uid){
                key = String.format("g{%s}:m%s:d_reward", groupId,gb.owner);
                CountUtil.countLogByDay30(key, leftValue, pipeline);
            }
            Jedis jedis9 = Redis.use("group1_db9").getJedis();
            try {
                String desc = "" + uid;
                long cur_hp = CountUtil.countLogByDay3(String.format("g%s:hp_reward:m%s", groupId, gb.owner),leftValue , jedis9);

                String sql = String.format("INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time,round,info) VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", groupId,gb.owner,ConsumeCode.HP_PARTNER_REWARD,leftValue,cur_hp,pid,sqlString(roomid),time,round,desc);
                DataBase.use().executeUpdate(sql);

            } finally {
                jedis9.close();
            }
        }
    }

    /**
     * Handles one settlement event for a member: an optional bank transfer, detail logs for the
     * settlement and each fee, daily counters, and then the reward sharing. Any exception in the
     * try block is printed and swallowed, and 0 is returned either way, so the result does not
     * tell success from failure.
     */
    @Override
    public int processGroup(int groupId, ITObject param) throws Exception {
        log.info("processGroup", param);
        int uid = param.getInt("uid");

        try {
            int hp = param.getInt("hp");
            int cur_hp = param.getInt("cur_hp");

            // Whether the pump key is present, not its value, decides if the pump-related fields
            // are read; pump stays 0 when it is absent.
            boolean is_pump = param.containsKey("pump");
            int pump = 0;
            String roomid = param.getString("room");
            int pid = param.getInt("pid");
            int time = param.getInt("time");

            //返点第三方返点金额
            int reward_value = 0;
            //洗牌的返点跟第三方返点利润值的返点是分开的
            int xipai_reward_value = 0;

            int max_player = 0;
            //返点基于利润值的类型
            int rewardValueType = 0;
            int xipai_rewardValueType = 0;


            //返点根据盈利(1) 还是 流水(2)
            int rewardType = 1;

            int xipai_rewardType = 1;
            int anchou_rewardType = 1;

            int anchou_reward_value = 0;
            int anchou_rewardValueType = 0;
            boolean is_xipai = param.containsKey("xipai");
            int xipai = 0;
            // prs and max_player are shared by all three fee types. Each block below that reads
            // them overwrites what an earlier block set, so when pump, xipai and anchou rewards
            // all arrive, the last one read is used by every reward path.
            String prs = null;
            if (is_pump) {
                pump = param.getInt("pump");
                max_player = param.getInt("max_player");
                // prs is read only together with reward_value; a reward_type of 2 makes to_reward
                // split point shares by max_player.
                if (param.containsKey("reward_value")) {
                    reward_value = param.getInt("reward_value");
                    prs = param.getString("prs");
                }
                if (param.containsKey("reward_type")) {
                    rewardType = param.getInt("reward_type");
                }
                if (param.containsKey("rewardValueType")) {
                    rewardValueType  = param.getInt("rewardValueType");
                }
            }
            if(is_xipai){
                xipai = param.getInt("xipai");

                // A xipai fee also sets max_player, overwriting the value from the pump block.
                max_player = param.getInt("max_player");

                if (param.containsKey("xipai_reward_value")) {
                    xipai_reward_value = param.getInt("xipai_reward_value");
                    prs = param.getString("prs");
                }
                if(param.containsKey("xipai_reward_type")) {
                    xipai_rewardType = param.getInt("xipai_reward_type");
                }
                if(param.containsKey("xipai_rewardValueType")){
                    xipai_rewardValueType = param.getInt("xipai_rewardValueType");
                }
            }

            // The anchou fields are read whether or not a pump or xipai is present; an
            // anchou_reward_value also sets max_player and prs.
            int anchou = 0;
            if (param.containsKey("anchou")) {
                anchou = param.getInt("anchou");
            }
            if (param.containsKey("anchou_reward_value")) {
                max_player = param.getInt("max_player");
                anchou_reward_value = param.getInt("anchou_reward_value");
                prs = param.getString("prs");
            }
            if(param.containsKey("anchou_reward_type")) {
                anchou_rewardType = param.getInt("anchou_reward_type");

            }
            if(param.containsKey("anchou_rewardValueType")){
                anchou_rewardValueType = param.getInt("anchou_rewardValueType");
            }
            log.info("jefe anchou_reward_value:"+anchou_reward_value);
            // When the balance went over a limit, the excess more_hp is banked: a stored procedure
            // is issued with code 2, and group_member.bank_hp is set from the bank_hp field of the
            // member's db10 hash, read before that call is issued here.
            if (param.containsKey("hp_than_max_value")) {
                int more_hp = param.getInt("hp_than_max_value");

                String gm_key = GroupMemberCache.genKey(groupId, uid);
                String bank_hp = Redis.use("group1_db10").hget(gm_key, "bank_hp");

                String sql = String.format("{call sp_bank_hp(%s,%s,%s,%s)}", groupId, uid, more_hp, cur_hp);
                Utility.evtdb(groupId, 2, sql);

                String sql2 = String.format("update group_member set bank_hp = %s where uid = %s AND groupId = %s",bank_hp, uid, groupId);
                Utility.evtdb(groupId,1 ,sql2);
            }

            // A missing or empty desc becomes the empty string before it is used in the logs.
            String desc = param.getString("desc");
            desc = StringUtil.isNotEmpty(desc) ? desc : "";

            //detail hp logs
            if (hp != 0)
                hpConsume(groupId, uid, pid, hp, cur_hp + pump, ConsumeCode.HP_CLEARING, roomid, time, desc);

            //sum hp log
            Jedis jedis9 = Redis.use("group1_db9").getJedis();

            // Before this block, the settlement row, written only for a non-zero hp, is logged
            // with cur_hp + pump, while the fee rows below log cur_hp itself. Example: cur_hp 500
            // and pump 20 log 520 on the settlement row and 500 on the pump row.
            try {
                // consume total count
                String key = String.format("g%s:m%s:consume_hp", groupId, uid);
                // The settlement amount and every fee below go into this same per-member
                // consume_hp daily counter, the fees as negatives: hp -100 with pump 20 nets -120.
                if (hp != 0)
                    CountUtil.countLogByDay(key, hp, jedis9, 691200);

                if (pump > 0) {
                    //m hp count
                    CountUtil.countLogByDay(key, -pump, jedis9, 691200);

                    // time is bumped before each fee row so the rows get distinct, ordered times.
                    // With time 1000, the settlement row uses 1000, pump 1001, xipai 1002 and
                    // anchou 1003, and each reward call that runs takes the next value.
                    time++;
                    // The fee is logged as a negative hp change with reason HP_PUMP.
                    hpConsume(groupId, uid, pid, -pump, cur_hp, ConsumeCode.HP_PUMP, roomid, time, desc);
                    //group hp cost count

                    CountUtil.countLog(String.format("g%s:hp_cost", groupId), pump, jedis9);
                    // Per-pid and per-member daily cost counters; the group-wide hp_cost counter
                    // just above uses countLog rather than the daily variant.
                    CountUtil.countLogByDay(String.format("g%s:hp_cost:p%s", groupId, pid), pump, jedis9);
                    CountUtil.countLogByDay(String.format("g%s:hp_cost:m%s", groupId, uid), pump, jedis9);
                }

                // The xipai fee is handled like pump, with reason HP_XIPAI_PUMP; xipai stays 0
                // when its key is absent, so this is skipped.
                if(xipai > 0){
                    //m hp count
                    CountUtil.countLogByDay(key, -xipai, jedis9, 691200);

                    time++;
                    hpConsume(groupId, uid, pid, -xipai, cur_hp, ConsumeCode.HP_XIPAI_PUMP, roomid, time, desc);
                    //group hp cost count

                    CountUtil.countLog(String.format("g%s:hp_cost", groupId), xipai, jedis9);
                    CountUtil.countLogByDay(String.format("g%s:hp_cost:p%s", groupId, pid), xipai, jedis9);
                    CountUtil.countLogByDay(String.format("g%s:hp_cost:m%s", groupId, uid), xipai, jedis9);
                }

                if(anchou > 0){
                    //m hp count
                    CountUtil.countLogByDay(key, -anchou, jedis9, 691200);

                    time++;
                    // The anchou row passes the reason code 23 directly.
                    hpConsume(groupId, uid, pid, -anchou, cur_hp, 23, roomid, time, desc);
                    //group hp cost count

                      CountUtil.countLog(String.format("g%s:hp_cost", groupId), anchou, jedis9);
                      CountUtil.countLogByDay(String.format("g%s:hp_cost:p%s", groupId, pid), anchou, jedis9);
                      CountUtil.countLogByDay(String.format("g%s:hp_cost:m%s", groupId, uid), anchou, jedis9);
                 }

                // One pipeline on this connection collects every countLogByDay30 update from the
                // reward methods; they are queued, not sent, until the sync below.
                Pipeline pipeline = jedis9.pipelined();

                // Pump rewards run when a reward value came in, or with rewardValueType 2 even
                // when the reward value is zero. pump is passed in the real_pump position and
                // reward_value in the pump position.
                if (reward_value > 0 || (rewardValueType == 2 && is_pump)) {
                    time++;
                    to_reward(pipeline, uid, prs, rewardType, rewardValueType , pump, reward_value, groupId, pid, roomid, time, max_player);
                }

                // Same rule for xipai: the xipai fee goes in as real_pump and xipai_reward_value
                // as pump.
                if(xipai_reward_value > 0 || (xipai_rewardValueType == 2 && is_xipai)){
                    time++;
                    xipai_to_reward(pipeline, uid, prs, xipai_rewardType, xipai_rewardValueType, xipai, xipai_reward_value, groupId, pid, roomid, time, max_player);
                }

                // anchou rewards run only on a positive anchou_reward_value; there is no
                // value-type-2 case here.
                if (anchou_reward_value > 0) {
                    time++;
                    anchou_to_reward(pipeline,uid,prs,anchou_rewardType,anchou_rewardValueType,anchou,anchou_reward_value,groupId,pid,roomid,time,max_player);
                }

                // Sends every queued counter update at once; this line is reached only if every
                // step above succeeded.
                pipeline.sync();
            } finally {
                // Returns the db9 connection even if a log or reward step throws.
                jedis9.close();
            }
        }catch (Exception e){
            // Errors are printed, not rethrown, so a failure midway leaves the logs and credits
            // already issued in place.
            e.printStackTrace();
        }

        return 0;
    }

}
