/*
 * Per-group cache of member hashes in group1_db10, keyed g{gid}:m followed by the member id.
 */
package com.data.cache;

import com.data.bean.BaseBean;
import com.data.bean.GroupMemberBean;

public class GroupMemberCache extends BaseCache
{
    private int groupId;
    
    public GroupMemberCache(int groupId)
    {
        super("g{"+groupId+"}:m", "group1_db10");
        this.groupId = groupId;
    }
    
    @Override
    protected BaseBean newBean()
    {
        return new GroupMemberBean(groupId);
    }
    
    /**
     * Matches the constructor's prefix plus id, e.g. gid 3 and uid 12 give g{3}:m12.
     */
    public static String genKey(int gid, int uid)
    {
        return "g{"+gid+"}:m"+uid;
    }
}
