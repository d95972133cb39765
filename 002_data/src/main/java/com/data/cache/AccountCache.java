/*
 * Builds a player's session key, e.g. uid 7 gives session:7.
 */
package com.data.cache;

public class AccountCache
{
    /** 玩家session, 在group1_db0 */
    public static String genKey(int uid)
    {
        return "session:"+uid;
    }
}
