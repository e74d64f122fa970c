/*
 * Receives process events, such as those LoadtestController fans out through a MethodDispatcher.
 */
package com.aldelix.process;

public interface iProcessListener {

	void update(ProcessEvent event_);
}
