package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DryRunResult;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.util.Base64;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launches the configured number of cloud engines from a single recipe, checking the request with
 * an EC2 dry run before sending the real launch.
 */
class AmazonCloudEngineLauncher extends CloudEngineLauncher {

	private final AmazonConfiguration _account;
	private final ICloudMachineLaunchRecipeProvider _provider;
	private final CloudEngineConnectionMonitor _connection_monitor;

	AmazonCloudEngineLauncher(AmazonConfiguration account, ICloudMachineLaunchRecipeProvider provider, int cloudEngineCount, CloudEngineConnectionMonitor connectionMonitor) {
		super(cloudEngineCount);
		_account = account;
		_provider = provider;
		_connection_monitor = connectionMonitor;
	}

	/**
	 * Min and max count are both launchNumberOfInstances, so EC2 either starts all of them or
	 * fails the whole request.
	 */
	private final RunInstancesRequest createLaunchRequest(
			AmazonConnection connection, 
			AmazonAMICloudMachineLaunchRecipe cloudMachineLaunchRecipe,
			GroupIdentifier securityGroup,
			int launchNumberOfInstances)
					throws Exception {

		RunInstancesRequest launchRequest = new RunInstancesRequest();
		launchRequest.setImageId(cloudMachineLaunchRecipe.getId());
		launchRequest.setInstanceType(cloudMachineLaunchRecipe.getInstanceType());
		launchRequest.setMinCount(launchNumberOfInstances);
		launchRequest.setMaxCount(launchNumberOfInstances);
		launchRequest.setKeyName(_account.getSecurityKey());
		// A group with an id is referenced by id and otherwise by name. A null group leaves the
		// request without any security group setting.
		if(securityGroup!=null) {
			String id = securityGroup.getGroupId();
			if(id!=null)
				launchRequest.setSecurityGroupIds(Collections.singleton(id));
			else
				launchRequest.setSecurityGroups(Collections.singleton(securityGroup.getGroupName()));
		}

		// User data is added only when the recipe defines some. EC2 expects it as Base64 text.
		if(cloudMachineLaunchRecipe.getUserData()!=null) {
			launchRequest.setUserData(Base64.encodeAsString(UserDataEngines.getUserDataFor(cloudMachineLaunchRecipe, connection)));
		}

		return launchRequest;
	}

	/**
	 * The recipe's own group id always wins. Without one, dontCreateYet returns null, and
	 * otherwise the load-engine group comes from Ec2Controller with both its id and name copied.
	 */
	private GroupIdentifier getSecurityGroup(AmazonAMICloudMachineLaunchRecipe recipe, AmazonEC2 connection, boolean dontCreateYet) {
		String sg = recipe.getSecurityGroupId();
		if(sg!=null) {
			return new GroupIdentifier().withGroupId(sg);
		} else if (dontCreateYet) {
			return null;
		} else {
			SecurityGroup g = Ec2Controller.configureLoadEngineSecurityGroupSynchronously(connection);
			GroupIdentifier gi = new GroupIdentifier();
			gi.setGroupId(g.getGroupId());
			gi.setGroupName(g.getGroupName());
			return gi;
		}
	}

	/** 
	 * This method launches cloud engines.
	 *  
	 * @return the configurations of the launched engines. 
	 * @throws Exception 
	 */
	@Override
	public List<CloudEngineConfiguration> launchEngines(boolean force_refresh) 
			throws Exception {

		List<CloudEngineConfiguration> launched = new ArrayList<CloudEngineConfiguration>();

		// log the feature usage
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

		// do whatever we can to make it fail earlier, if it's going to
		// fail at all - this is just best effort, since some of the parameters
		// may be wrong and we might not be able to tell without actually trying,
		// but it's always valuable to catch obvious things, such as incorrect credentials,
		// relatively quickly, because calling the same service with real request
		// will take some time, especially if we request many instances 
		AmazonConnection connection = new AmazonConnection(_account);
		AmazonEC2 ec2 = connection.getConnection(!force_refresh);
		AmazonAMICloudMachineLaunchRecipe cloudMachineLaunchRecipe = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);

		// Passing false means the group is set up before the dry run, so the dry run and the real
		// launch use the same group.
		GroupIdentifier securityGroup = getSecurityGroup(cloudMachineLaunchRecipe, ec2, false);
		// The dry run asks for at most 100 instances. For example, 250 engines are validated as
		// 100, and 30 engines as 30.
		RunInstancesRequest dryRequest = createLaunchRequest(connection, cloudMachineLaunchRecipe, securityGroup, Math.min(100, _cloud_engine_count));
		// The lock is static, so dry runs and launches are serialized across every launcher
		// instance.
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
			DryRunResult dryRunResult = 
					ec2.dryRun(dryRequest);
			// A failed dry run throws before any instance is started.
			if(!dryRunResult.isSuccessful()) {
				throw new Exception(dryRunResult.getMessage());
			}
		}


		RunInstancesResult result;
		// The real request is built again with the full engine count, which also rebuilds its user
		// data.
		RunInstancesRequest runRequest = createLaunchRequest(connection, cloudMachineLaunchRecipe, securityGroup,_cloud_engine_count);
		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
			result = ec2.runInstances(runRequest);
		}

		// All instances in the reservation are tagged in one call before any engine configuration
		// is registered.
		Set<String> instanceIds = new HashSet<String>();
		for(Instance i:result.getReservation().getInstances()) {
			instanceIds.add(i.getInstanceId());
		}
		AmazonCloudEngineTags.setTags(ec2, instanceIds, cloudMachineLaunchRecipe);


		for(Instance i:result.getReservation().getInstances()) {
			AmazonEngineIdentifier engine_id = new AmazonEngineIdentifier(i, connection);
			AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(engine_id, i, cloudMachineLaunchRecipe);
			EngineConfigurationManager.INSTANCE.addConfiguration(engine);
			// The connection monitor is optional. Without it, engines are still registered and
			// returned.
			if(_connection_monitor!=null)
				_connection_monitor.registerPendingCloudEngineConnection(engine);
			launched.add(engine);
		}
		return launched;
	}

	/**
	 * This method performs the same work as launchEngines, but it sends
	 * a DryRun request only, so if the request fails, exception will be
	 * generated, if it succeeds, it returns a description of the validated request. 
	 * @throws Exception 
	 */
	@Override
	public List<String> validateCanLaunchEngines(boolean force_refresh) throws Exception {
		AmazonConnection connection = new AmazonConnection(_account);
		AmazonEC2 ec2 = connection.getConnection(!force_refresh);
		AmazonAMICloudMachineLaunchRecipe cloudMachineLaunchRecipe = (AmazonAMICloudMachineLaunchRecipe) _provider.getCloudMachineLaunchRecipe(connection);
		// Passing true means validation never creates a security group. If the recipe has no group
		// id, the dry run carries no group.
		GroupIdentifier securityGroup = getSecurityGroup(cloudMachineLaunchRecipe, ec2, true);
		RunInstancesRequest dryRequest = createLaunchRequest(connection, cloudMachineLaunchRecipe, securityGroup, Math.min(100, _cloud_engine_count));

		synchronized(ENGINE_LAUNCH_SYNCHRONIZATION_POINT) {
			DryRunResult dryRunResult = 
					ec2.dryRun(dryRequest);

			if(!dryRunResult.isSuccessful()) {
				throw new Exception(dryRunResult.getMessage());
			}
			// The result is the request's text form, produced while the lock is still held.
			return Collections.singletonList("Validated: "+dryRequest);
		}
	}


	private static final Object ENGINE_LAUNCH_SYNCHRONIZATION_POINT = new Object();
}
