package com.aldelix.trainer.controller.engines;

/**
 * A cloud engine, reached through the connection of its account.
 */
public abstract class CloudEngineConfiguration {

	final CloudAccountConnection<?> _connection;

	protected CloudEngineConfiguration(CloudAccountConnection<?> connection) {
		_connection = connection;
	}

	public CloudAccountConfiguration getAccount() {
		return _connection.getAccount();
	}
}
