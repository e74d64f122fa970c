package com.aldelix.trainer.controller.engines;

/**
 * Engines known to the controller. Cloud engines go to the cloud engine manager.
 */
public class EngineConfigurationManager {

	public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager();

	private final CloudEngineManager _cloud_engine_manager = new CloudEngineManager();

	private EngineConfigurationManager() {
	}

	public void addConfiguration(CloudEngineConfiguration engine) {
		_cloud_engine_manager.addEngine(engine);
	}

	public CloudEngineManager getCloudEngineManager() {
		return _cloud_engine_manager;
	}
}
