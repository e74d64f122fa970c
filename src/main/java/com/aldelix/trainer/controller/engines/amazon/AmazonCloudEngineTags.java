package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Marks engine instances with the AMI id and name of their recipe.
 */
class AmazonCloudEngineTags {

	static final String TAG_AMI_ID = "load-engine:ami-id";
	static final String TAG_AMI_NAME = "load-engine:ami-name";

	static void setTags(AmazonEC2 ec2, Set<String> instanceIds, AmazonAMICloudMachineLaunchRecipe recipe) {
		ec2.createTags(new CreateTagsRequest(new ArrayList<String>(instanceIds),
				Arrays.asList(new Tag(TAG_AMI_ID, recipe.getId()), new Tag(TAG_AMI_NAME, recipe.getName()))));
	}

	/**
	 * @return false when the instance carries no AMI id tag
	 */
	static boolean retrieveTags(Instance instance, AmazonAMICloudMachineLaunchRecipe recipe) {
		for(Tag t:instance.getTags()) {
			if(TAG_AMI_ID.equals(t.getKey()))
				recipe.setId(t.getValue());
			else if(TAG_AMI_NAME.equals(t.getKey()))
				recipe.setName(t.getValue());
		}
		return recipe.getId()!=null;
	}
}
