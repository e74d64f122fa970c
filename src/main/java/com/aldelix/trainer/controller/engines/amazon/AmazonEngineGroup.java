/*
 * Tracks the EC2 instances of one account as engines, keyed by instance id in a synchronized map
 * that every operation reads or changes. Entries are put into the map only by addEngine. State
 * refreshes query EC2 for the tracked ids page by page, update each engine's stored description,
 * drop terminated engines and notify the listener of changes. Discovery hands matching instances
 * to the engine manager instead of the map. Termination is either immediate for all engines, or
 * batched through an inner scheduler that sends one asynchronous request per delayed task and
 * reports the result to the engine event dispatcher.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

class AmazonEngineGroup implements CloudEngineGroup<AmazonCloudEngineConfiguration> {

	final AmazonConnection _connection;

	public AmazonEngineGroup(AmazonConnection connection) {
		_connection = connection;
		// Synchronized because state updates, terminations and the scheduler's asynchronous
		// callbacks can read and change the map from different threads.
		_engines = Collections.synchronizedMap(new HashMap<String,AmazonCloudEngineConfiguration>());
	}

	@Override
	public Collection<AmazonCloudEngineConfiguration> getEngines() { 
		// A read-only live view, so it reflects later additions and removals rather than giving a
		// snapshot.
		return Collections.unmodifiableCollection(_engines.values()); 
	}

	@Override
	public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception {
		// When no engines are tracked, no EC2 call is made at all.
		if(_engines.isEmpty())
			return;

		DescribeInstancesRequest request = new DescribeInstancesRequest();
		request.setInstanceIds(_engines.keySet());
		AmazonEC2 conn = _connection.getConnection(true);
		DescribeInstancesResult result = conn.describeInstances(request);
		updateEngineStates(result, listener);
		String nextToken;
		// Follows the paging token until it is null or empty, and feeds each page to the same
		// per-page update.
		while((nextToken=result.getNextToken())!=null && nextToken.length()>0) {
			result = conn.describeInstances(new DescribeInstancesRequest().withNextToken(nextToken));
			updateEngineStates(result, listener);
		}
	}

	private void updateEngineStates(DescribeInstancesResult result, CloudEngineStateChangeListener listener) {
		for(Reservation r:result.getReservations()) {
			for(Instance i:r.getInstances()) {
				String instanceId = i.getInstanceId();
				InstanceState state = i.getState();
				AmazonCloudEngineConfiguration engine;
				// A terminated instance is removed from the map in the same step that fetches it,
				// so it gets one last description update and listener call and is not part of
				// later queries.
				if(InstanceStateTest.isTerminated(state)) {
					engine = _engines.remove(instanceId);
				} else {
					engine = _engines.get(instanceId);
				}

				// Instances that EC2 returns but the map does not hold are only logged.
				if(engine==null) {
					Debug.log.out("AmazonEngineGroup.updateEngineStates - got result for unregistered instance: " + instanceId);
				} else {
					Instance old_i = engine.getAndSetDescription(i);
					// The listener fires on an engine's first description, or when the new state
					// differs from the stored one as compared by Utils.equal. So a state change
					// fires once, and polling again in the same state fires nothing.
					if(old_i==null || !Utils.equal(state, old_i.getState())) {
						CloudAccounts.log.out("engine "+instanceId+" changed state from " + (old_i==null ? null : old_i.getState()) + " to " + i.getState());
						listener.engineConfigurationStateChanged(engine);
					}
				}
			}
		}
	}

	@Override
	public void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception {
		if(_engines.isEmpty())
			return;

		// Every tracked id goes into one request. The engines stay in the map until a later state
		// update sees them as terminated.
		TerminateInstancesRequest request = new TerminateInstancesRequest().withInstanceIds(_engines.keySet());
		CloudAccounts.log.out("Requesting cloud instance shutdown: "+request.getInstanceIds());

		// Passes false for reuse_existing, unlike the state and discovery queries, which pass
		// true.
		AmazonEC2 conn = _connection.getConnection(false);
		TerminateInstancesResult r = conn.terminateInstances(request);
		
		markTerminatedInstances(r, listener);
	}

    public void markTerminatedInstances(TerminateInstancesResult r,
			CloudEngineStateChangeListener listener) {
		// Shared by the synchronous terminateAllEngines and the scheduler's asynchronous success
		// callback. Each reported instance gets its termination description set and one listener
		// call; ids that are not in the map are only logged.
		for(InstanceStateChange triState:r.getTerminatingInstances()) {
			 
			String instanceId = triState.getInstanceId();
			AmazonCloudEngineConfiguration engine = _engines.get(instanceId);
			if(engine==null) {
				CloudAccounts.log.out("terminated unexpected instance: "+instanceId);
				continue;
			}
			engine.setTerminationDescription(triState);
			CloudAccounts.log.out("engine termination request successful: "+instanceId);

			listener.engineConfigurationStateChanged(engine);
		}
	}

	@Override
	public void discoverActiveEngines(EngineConfigurationManager engineManager) throws Exception {	
		// Known recipes are indexed by image id first, so that each discovered instance can be
		// matched to the recipe of its image.
		Map<String,AmazonAMICloudMachineLaunchRecipe> descriptors = mapAmis(_connection.getCloudLaunchRecipes());

		AmazonEC2 ec2 = _connection.getConnection(true);

		DescribeInstancesRequest request = new DescribeInstancesRequest();
		List<Filter> filters = new ArrayList<Filter>(2);
		// Without a configured key name, only the state filter applies, so instances launched with
		// any key are matched.
		String keyName = _connection.getAccount().getSecurityKey();
		if(keyName!=null)
			filters.add(new Filter("key-name", Collections.singletonList(keyName)));
		// EC2 treats several values in one filter as alternatives and several filters as all
		// required, so an instance must match one of the two codes and, if set, the key name.
		filters.add(new Filter("instance-state-code").withValues("0", "16"));
		request.setFilters(filters);
		DescribeInstancesResult result = ec2.describeInstances(request);

		addDiscoveredAmis(descriptors, result, engineManager);

		String nextToken;
		while((nextToken=result.getNextToken())!=null && nextToken.length()>0) {
			result = ec2.describeInstances(new DescribeInstancesRequest().withNextToken(nextToken));
			addDiscoveredAmis(descriptors, result, engineManager);
		}
	}

	private void addDiscoveredAmis(Map<String,AmazonAMICloudMachineLaunchRecipe> descriptors, DescribeInstancesResult result, EngineConfigurationManager engineManager) {
		for(Reservation r:result.getReservations()) {
			for(Instance i:r.getInstances()) {
				AmazonAMICloudMachineLaunchRecipe d = descriptors.get(i.getImageId());
				// For an image that is not among the known recipes, a recipe is rebuilt from the
				// instance's tags. If the tags are not valid the instance is skipped; otherwise
				// the recipe takes the instance type and is marked public.
				if(d==null) {
					d = new AmazonAMICloudMachineLaunchRecipe(_connection.getAccount().getInternalId());
					boolean valid = AmazonCloudEngineTags.retrieveTags(i, d);
					if(!valid)
						continue;

					d.setInstanceType(i.getInstanceType());
					d.setPublic(true);
				}
				AmazonEngineIdentifier id = new AmazonEngineIdentifier(i, _connection);
				AmazonCloudEngineConfiguration engine = new AmazonCloudEngineConfiguration(id, i, d);
				engineManager.addConfiguration(engine);
				CloudAccounts.log.out("found a cloud engine: "+i.getInstanceId()+", state="+engine.getStatusDescription());  
			}
		}
	}

	private static Map<String,AmazonAMICloudMachineLaunchRecipe> mapAmis(Collection<AmazonAMICloudMachineLaunchRecipe> fromCloudProvider) {
		// Sized at twice the recipe count. When recipes share an id, the last one seen is kept.
		Map<String,AmazonAMICloudMachineLaunchRecipe> ret = new HashMap<String,AmazonAMICloudMachineLaunchRecipe>(fromCloudProvider.size()*2);
		for(AmazonAMICloudMachineLaunchRecipe d:fromCloudProvider) {
			ret.put(d.getId(), d);
		}
		return ret;
	}

	@Override
	public void addEngine(CloudEngineConfiguration engine) {		
		AmazonCloudEngineConfiguration amazonEngine = (AmazonCloudEngineConfiguration) engine;
		// Rejects engines that belong to another account. An engine whose instance id is already
		// tracked replaces the old entry.
		if(_connection.getAccount().equals(amazonEngine.getAccount())==false) {
			throw new IllegalArgumentException("engine under wrong account");
		}
		_engines.put(amazonEngine.getInstanceId(), amazonEngine);
	}

	@Override
	public CloudAccountConfiguration getAccount() {
		return _connection.getAccount();
	}

	@Override
	public void scheduleTermination(CloudEngineConfiguration engine) {
		AmazonCloudEngineConfiguration amazonEngine = (AmazonCloudEngineConfiguration) engine;
		if(getAccount().equals(amazonEngine.getAccount())==false) {
			throw new IllegalArgumentException("engine associated to different account");
		}
		// The scheduler's return value, which is false when the id is already queued, is ignored
		// here.
		_termination_scheduler.terminateInstance(amazonEngine.getInstanceId());
	}
	
	class TerminateInstancesScheduler {
		
		public synchronized boolean terminateInstance(String instanceId) {
			// The TreeSet drops duplicate ids, and only a newly added id can trigger scheduling.
			boolean added = _pending_instances.add(instanceId);
			if(added)
				ensureScheduled();
			return added;
		}
		
		private synchronized void ensureScheduled() {
			// At most one task is pending at a time, and ids that arrive before it runs join its
			// batch.
			if(_scheduled)
				return;
			
			// The 500 ms delay lets several scheduleTermination calls share a single terminate
			// request.
			EngineConfigurationManager.INSTANCE.getCloudEngineManager().getCloudEngineTaskSchedulingService().schedule(new Runnable() {
				@Override
				public void run() {
					// Draining under the scheduler's lock also clears the flag, so an id queued
					// after this point schedules a fresh task instead of being lost. An empty
					// batch sends nothing.
					final String[] instances = getInstancesAndResetScheduling();
					if(instances.length==0)
						return;
					_connection.getAsyncConnection(true).terminateInstancesAsync(
							new TerminateInstancesRequest(Arrays.asList(instances)), 
							new AsyncHandler<TerminateInstancesRequest, TerminateInstancesResult>() {
								@Override
								public void onSuccess(TerminateInstancesRequest request, TerminateInstancesResult result) {
									markTerminatedInstances(result, EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher());
								}
								@Override
								public void onError(Exception ex) {
									CloudAccounts.log.out("engine termination request failed: "+StringUtils.printArray(instances), ex);
									// On failure, each engine of the batch that is still in the
									// map is reported to the dispatcher as a failed change, with
									// the same exception.
									CloudEngineStateChangeListener engineEventDispatcher = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
									for(String instanceId:instances) {
										AmazonCloudEngineConfiguration engine = _engines.get(instanceId);
										if(engine!=null)
											engineEventDispatcher.engineConfigurationStateChangeFailed(engine, ex);
									}
								}
							}
							);
				}
			}, 500, TimeUnit.MILLISECONDS);
			
			_scheduled = true;
		}
		
		synchronized String[] getInstancesAndResetScheduling() {
			String[] instances = _pending_instances.toArray(StringUtils.EMPTY_STRING_ARRAY);
			_pending_instances.clear();
			_scheduled = false;
			return instances;
		}
		
		private boolean _scheduled = false;
		private final Set<String> _pending_instances = new TreeSet<String>();
	}

	final Map<String,AmazonCloudEngineConfiguration> _engines;
	final TerminateInstancesScheduler _termination_scheduler = new TerminateInstancesScheduler();
}
