/*
 * Abstract launcher holding an engine count fixed at construction; subclasses implement launching
 * and a validation step that returns a list of strings.
 */
package com.aldelix.trainer.controller.engines;

import java.util.List;

public abstract class CloudEngineLauncher {

	protected final int _cloud_engine_count;

	protected CloudEngineLauncher(int cloudEngineCount) {
		_cloud_engine_count = cloudEngineCount;
	}

	public abstract List<CloudEngineConfiguration> launchEngines(boolean force_refresh) throws Exception;

	public abstract List<String> validateCanLaunchEngines(boolean force_refresh) throws Exception;
}
