/*
 * Callbacks for an engine's state change, or for a failed change with its exception.
 */
package com.aldelix.trainer.controller.engines;

public interface CloudEngineStateChangeListener {

	void engineConfigurationStateChanged(CloudEngineConfiguration engine);

	void engineConfigurationStateChangeFailed(CloudEngineConfiguration engine, Exception e);
}
