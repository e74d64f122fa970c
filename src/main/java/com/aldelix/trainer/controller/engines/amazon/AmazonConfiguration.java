package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2Async;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * An Amazon account. The EC2 endpoint and region come from the settings ec2.endpoint and ec2.region.
 */
public class AmazonConfiguration extends CloudAccountConfiguration {

	final String _access_key_id;
	final String _secret_key;
	final String _endpoint = System.getProperty("ec2.endpoint", "http://127.0.0.1:8773");
	final String _region = System.getProperty("ec2.region", "us-east-1");
	private final String _security_key;
	private final List<AmazonAMICloudMachineLaunchRecipe> _custom_recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
	// the client cached by Ec2ClientFactory
	AmazonEC2Async _client;

	/**
	 * @param securityKey the EC2 key-pair name engines are launched with, or null
	 */
	public AmazonConfiguration(String internalId, String accessKeyId, String secretKey, String securityKey) {
		super(internalId);
		_access_key_id = accessKeyId;
		_secret_key = secretKey;
		_security_key = securityKey;
	}

	public String getSecurityKey() {
		return _security_key;
	}

	public List<AmazonAMICloudMachineLaunchRecipe> getCustomRecipes() {
		return _custom_recipes;
	}
}
