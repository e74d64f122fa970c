/*
 * Engines of one account behind one interface: state refresh and termination report through a
 * CloudEngineStateChangeListener, and discovery is handed an EngineConfigurationManager to
 * register the engines it finds.
 */
package com.aldelix.trainer.controller.engines;

import java.util.Collection;

/**
 * The engines of one cloud account.
 */
public interface CloudEngineGroup<T extends CloudEngineConfiguration> {

	Collection<T> getEngines();

	void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception;

	void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception;

	void discoverActiveEngines(EngineConfigurationManager engineManager) throws Exception;

	void addEngine(CloudEngineConfiguration engine);

	CloudAccountConfiguration getAccount();

	void scheduleTermination(CloudEngineConfiguration engine);
}
