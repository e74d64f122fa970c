package com.aldelix.trainer.controller.engines;

/**
 * A cloud account, known inside the controller by its internal id.
 */
public abstract class CloudAccountConfiguration {

	private final String _internal_id;

	protected CloudAccountConfiguration(String internalId) {
		_internal_id = internalId;
	}

	public String getInternalId() {
		return _internal_id;
	}
}
