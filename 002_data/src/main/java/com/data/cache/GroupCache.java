/*
 * Serves GroupBean objects from the "group:" keys of Redis database group1_db11 through a single
 * lazily created instance, and hangs a member cache and a play cache off each GroupBean. getMember
 * and getPlay resolve the group first, create its sub-cache on first use, and return null when the
 * group is not found. The remaining static methods only build Redis key strings; most per-group
 * ones wrap the group id in braces, as in "g{12}:rooms".
 */
package com.data.cache;

import com.data.bean.BaseBean;
import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;

public class GroupCache extends BaseCache
{
    static GroupCache inst;
    
    protected GroupCache()
    {
        super("group:", "group1_db11");
        readTime = 0;
    }
    
    @Override
    protected BaseBean newBean()
    {
        return new GroupBean();
    }
    
    /**
     * Creates the shared instance on the first call to any static accessor.
     */
    private static GroupCache me()
    {
        if(inst == null)
        {
            inst = new GroupCache();
        }
        return inst;
    }
    
    
    public static void clearData()
    {
        me().clearExpireData();
    }
    
    public static GroupBean getGroup(int id)
    {
        return (GroupBean)me().getBean(id);
    }
    
    public static GroupBean getGroup(String key)
    {
        return (GroupBean)me().getBean(key);
    }
    
    public static GroupMemberBean getMember(int gid, int uid)
    {
        GroupBean gb = getGroup(gid);
        if(gb != null)
        {
            // Locks on the group bean so two threads asking for the same group at once build only
            // one member cache; the member lookup itself runs outside the lock.
            synchronized(gb)
            {
                if(gb.memberCache == null)
                {
                    gb.memberCache = new GroupMemberCache(gid);
                }
            }
            return (GroupMemberBean)gb.memberCache.getBean(uid);
        }
        return null;
    }
    
  
    public static GroupPlayBean getPlay(int gid, int pid)
    {
        GroupBean gb = getGroup(gid);
        if(gb != null)
        {
            synchronized(gb)
            {
                if(gb.playCache == null)
                {
                    // The play cache gets the group's pay_type when it is created; a later change
                    // to gb.pay_type does not reach an existing cache.
                    gb.playCache = new GroupPlayCache(gid , gb.pay_type);
                }
            }
            return (GroupPlayBean)gb.playCache.getBean(pid);
        }
        return null;
    }

    public static String genGroupsKey(int uid)
    {
        return "groups:"+uid;
    }
    
    public static String genKey(int gid)
    {
        return "group:"+gid;
    }

    /**
     * Example: gid 12 and pid 5 give "g{12}:reward:5".
     */
    public static String genRewardKey(int gid,int pid)
    {
        return "g{"+gid+"}:reward:"+pid;
    }

    public static String genXiPaiRewardKey(int gid,int pid)
    {
        return "g{"+gid+"}:xipai_reward:"+pid;
    }
    
    public static String genRoomsKey(int gid)
    {
        return "g{"+gid+"}:rooms";
    }
    
    public static String genPidsKey(int gid)
    {
        return "g{"+gid+"}:pids";
    }
    
    public static String genPlayKey(int gid,int pid)
    {
        return "g{"+gid+"}:play:"+pid;
    }
    
    public static String genBanKey(int gid,int uid)
    {
        return "g{"+gid+"}:ban:"+uid;
    }
    
    public static String genMemberListKey(int gid, int uid)
    {
        return "g{"+gid+"}:member_list:"+uid;
    }
    
    public static String genParListKey(int gid, int uid)
    {
        return "g{"+gid+"}:par_list:"+uid;
    }

    /**
     * Uses a pattern without braces: gid 12 gives "gmjs_12".
     */
    public static String genJoinsKey(int gid)
    {
        return "gmjs_" + gid;
    }
    
    public static String genMailKey(int gid, int uid)
    {
        return "g{"+gid+"}:mail:"+uid;
    }
    
    public static String genMailTipKey(int gid)
    {
        return "g{"+gid+"}:mail_tip";
    }


}
