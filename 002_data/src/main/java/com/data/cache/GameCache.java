/*
 * Lazily created single cache of game hashes under keys game:<id> in group1_db1. getGame casts
 * each bean to GameBean.
 */
package com.data.cache;

import com.data.bean.BaseBean;
import com.data.bean.GameBean;

public class GameCache extends BaseCache
{
    static GameCache inst;
    
    protected GameCache()
    {
        super("game:", "group1_db1");
    }
    
    @Override
    protected BaseBean newBean()
    {
        return new GameBean();
    }
    
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    private static synchronized GameCache me()
    {
        if(inst == null)
        {
            inst = new GameCache();
        }
        return inst;
    }
    
    public static GameBean getGame(int id)
    {
        return (GameBean)me().getBean(id);
    }
}
