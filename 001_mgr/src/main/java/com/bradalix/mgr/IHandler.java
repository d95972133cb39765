/*
 * Handles one decoded event for a member or a group; returning 0 consumes it and a nonzero value
 * requeues it.
 */
package com.bradalix.mgr;

import com.taurus.core.entity.ITObject;

public interface IHandler {
  int process(int uid, ITObject data) throws Exception;
  int processGroup(int gid, ITObject data) throws Exception;
}
