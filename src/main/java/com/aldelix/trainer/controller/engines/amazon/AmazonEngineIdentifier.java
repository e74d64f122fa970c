/*
 * Pairs an EC2 instance id, copied from the instance when built, with the AmazonConnection it
 * belongs to.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;

class AmazonEngineIdentifier {

	final String _instance_id;
	final AmazonConnection _connection;

	AmazonEngineIdentifier(Instance instance, AmazonConnection connection) {
		_instance_id = instance.getInstanceId();
		_connection = connection;
	}
}
