/*
 * An engine backed by one EC2 instance. It keeps the instance's latest description, and reads and
 * writes of it hold the object's lock, so a refresh and a status read do not interleave.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

/**
 * An engine on an EC2 instance, with the instance's last description.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration {

	private final AmazonEngineIdentifier _identifier;
	private final AmazonAMICloudMachineLaunchRecipe _recipe;
	private Instance _description;

	AmazonCloudEngineConfiguration(AmazonEngineIdentifier identifier, Instance description, AmazonAMICloudMachineLaunchRecipe recipe) {
		// The identifier's connection becomes the engine's connection, so getAccount and the
		// engine's group follow it.
		super(identifier._connection);
		_identifier = identifier;
		_description = description;
		_recipe = recipe;
	}

	public String getInstanceId() {
		return _identifier._instance_id;
	}

	/**
	 * Swaps in a new description in one locked step and returns the one it replaced.
	 */
	synchronized Instance getAndSetDescription(Instance description) {
		Instance old = _description;
		_description = description;
		return old;
	}

	synchronized void setTerminationDescription(InstanceStateChange change) {
		// Works on a clone, so a description returned earlier by getAndSetDescription is left as
		// it was; only the state is replaced.
		_description = _description.clone().withState(change.getCurrentState());
	}

	public synchronized String getStatusDescription() {
		// Throws NullPointerException when the description or its state is null.
		return _description.getState().getName();
	}
}
