package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps launched engines that the controller has not connected to yet.
 */
public class CloudEngineConnectionMonitor {

	private final Set<CloudEngineConfiguration> _pending = Collections.synchronizedSet(new LinkedHashSet<CloudEngineConfiguration>());

	public void registerPendingCloudEngineConnection(CloudEngineConfiguration engine) {
		_pending.add(engine);
	}
}
