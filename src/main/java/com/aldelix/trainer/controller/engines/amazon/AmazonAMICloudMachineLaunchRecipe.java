/*
 * Mutable launch recipe for one AMI, filled either by Ec2Controller.imageToLaunchRecipe from a
 * described image or by AmazonCloudEngineTags.retrieveTags from an instance's tags.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * Launches an engine from an AMI.
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	/**
	 * The only field fixed at construction; every other field starts null or false and is set
	 * afterwards.
	 */
	private final String _account_internal_id;
	private String _id;
	private String _name;
	private String _instance_type;
	private String _user_data;
	private String _security_group_id;
	private boolean _public;

	public AmazonAMICloudMachineLaunchRecipe(String accountInternalId) {
		_account_internal_id = accountInternalId;
	}

	/** The AMI id. */
	public String getId() {
		// Null until setId is called; AmazonCloudEngineTags.retrieveTags uses a null id to report
		// an instance without the AMI id tag.
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getInstanceType() {
		return _instance_type;
	}

	public void setInstanceType(String instanceType) {
		_instance_type = instanceType;
	}

	/**
	 * UserDataEngines encodes this value as UTF-8, so it must be set before that runs.
	 */
	public String getUserData() {
		return _user_data;
	}

	public void setUserData(String userData) {
		_user_data = userData;
	}

	public String getSecurityGroupId() {
		return _security_group_id;
	}

	public void setPublic(boolean isPublic) {
		_public = isPublic;
	}
}
