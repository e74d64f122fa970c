/*
 * Static EC2 helpers for load engines: find or create the security group that opens the engine
 * port, build an image query by name prefix, and turn a described image into a launch recipe. The
 * query matches image names only; imageToLaunchRecipe then checks the location's last path segment
 * and the image state before building anything.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.ImageState;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.IpRange;
import com.amazonaws.services.ec2.model.SecurityGroup;

import java.util.List;

class Ec2Controller {

	/** Load-engine images are named and stored as load-engine-&lt;version&gt;. */
	static final String LOAD_ENGINE_IMAGE_PREFIX = "load-engine-";
	/**
	 * Groups are looked up by this name, and the first match is used.
	 */
	static final String LOAD_ENGINE_SECURITY_GROUP = "load-engines";
	/**
	 * The only TCP port opened in a group created here.
	 */
	static final int LOAD_ENGINE_PORT = 1099;
	static final String DEFAULT_INSTANCE_TYPE = "c5.large";

	/**
	 * Finds the load-engine security group by its name, or creates it with the engine port open.
	 */
	static synchronized SecurityGroup configureLoadEngineSecurityGroupSynchronously(AmazonEC2 ec2) {
		// The class lock keeps two callers in this JVM from both creating the group. When a group
		// with this name already exists it is returned as found, and its rules are not checked or
		// changed.
		List<SecurityGroup> groups = ec2.describeSecurityGroups(new DescribeSecurityGroupsRequest()
				.withFilters(new Filter("group-name").withValues(LOAD_ENGINE_SECURITY_GROUP))).getSecurityGroups();
		if(!groups.isEmpty())
			return groups.get(0);
		String id = ec2.createSecurityGroup(new CreateSecurityGroupRequest(LOAD_ENGINE_SECURITY_GROUP, "Load engines")).getGroupId();
		ec2.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest().withGroupId(id).withIpPermissions(
				new IpPermission().withIpProtocol("tcp").withFromPort(LOAD_ENGINE_PORT).withToPort(LOAD_ENGINE_PORT)
				.withIpv4Ranges(new IpRange().withCidrIp("0.0.0.0/0"))));
		// Built locally instead of describing the new group again, so only the id and name are
		// filled in.
		return new SecurityGroup().withGroupId(id).withGroupName(LOAD_ENGINE_SECURITY_GROUP);
	}

	static DescribeImagesRequest createDescribeLoadEngineImagesRequest() {
		// The trailing * is an EC2 filter wildcard: load-engine-2 matches, and so does
		// load-engine- itself, but load-engine does not.
		return new DescribeImagesRequest().withFilters(new Filter("name").withValues(LOAD_ENGINE_IMAGE_PREFIX+"*"));
	}

	/**
	 * @return the recipe of an available load-engine image, null for an image not available
	 * @throws IllegalArgumentException for a location that is not a load engine's
	 */
	static AmazonAMICloudMachineLaunchRecipe imageToLaunchRecipe(Image image, AmazonConfiguration account) {
		String location = image.getImageLocation();
		// Only the text after the last slash is checked: for owner/load-engine-2 the segment is
		// load-engine-2 and passes; with no slash, lastIndexOf gives -1 and the whole string is
		// checked.
		if(location==null || !location.substring(location.lastIndexOf('/')+1).startsWith(LOAD_ENGINE_IMAGE_PREFIX))
			throw new IllegalArgumentException("not a load engine image location: "+location);
		// Any state other than available, such as pending or failed, gives null rather than an
		// exception.
		if(!ImageState.Available.toString().equals(image.getState()))
			return null;
		AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId());
		recipe.setId(image.getImageId());
		recipe.setName(image.getName());
		recipe.setInstanceType(DEFAULT_INSTANCE_TYPE);
		// getPublic may return null; Boolean.TRUE.equals maps null to false without unboxing.
		recipe.setPublic(Boolean.TRUE.equals(image.getPublic()));
		return recipe;
	}
}
