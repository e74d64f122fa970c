package com.aldelix.process;

/**
 * An event of a running process: 0 started, 1 tick, 2 ended.
 */
public class ProcessEvent {

	private final int _type;

	public ProcessEvent(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}
}
