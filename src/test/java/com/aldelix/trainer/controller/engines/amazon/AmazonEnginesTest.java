/*
 * Exercises the Amazon cloud-engine code against a local EC2 endpoint that is started once for the
 * class and published through the ec2.endpoint setting, which AmazonConfiguration reads when each
 * account is constructed. Each test builds its own account with its own key-pair name (k1 to k7),
 * so the instances it launches can be picked out by key name. Groups are looked up through the
 * shared EngineConfigurationManager singleton. The tests cover listing launch recipes, dry-run
 * validation, tagged launches, state updates, termination, batched scheduled termination and
 * rediscovery of running engines.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.aldelix.StandIn;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Cloud engines against the EC2 stand-in, which pages describe results by two.
 */
class AmazonEnginesTest {

	/**
	 * This access key is handed to the endpoint at start-up; the account at 628 uses a different
	 * key and is refused.
	 */
	static final String KEY_ID = "AKIDSTANDIN";

	@BeforeAll
	static void startEc2() throws Exception {
		System.setProperty("ec2.endpoint", StandIn.start("Ec2StandIn.java", "0", KEY_ID, "2",
				"ami-1001,load-engine-7.1,000000000000/load-engine-7.1,available",
				"ami-1002,load-engine-7.2,000000000000/load-engine-7.2,pending",
				"ami-1003,load-engine-beta,000000000000/beta-tools-1.0,available"));
	}

	/**
	 * The key name serves as both the account id suffix and the key pair the engines are launched
	 * with, so "k3" gives account "account-k3".
	 */
	static AmazonConnection connection(String keyName) {
		return new AmazonConnection(new AmazonConfiguration("account-"+keyName, KEY_ID, "secret", keyName));
	}

	/**
	 * A custom recipe bound to the account by its internal id; its name "custom ami-1003" is what
	 * lets the listing test tell it apart from images reported by the endpoint.
	 */
	static AmazonAMICloudMachineLaunchRecipe recipe(AmazonConnection connection, String ami) {
		AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(connection.getAccount().getInternalId());
		recipe.setId(ami);
		recipe.setName("custom "+ami);
		recipe.setInstanceType("t3.micro");
		recipe.setUserData("engine=custom\n");
		return recipe;
	}

	/**
	 * Passing false keeps the account's cached EC2 client, whereas launchEngines(true) at 648
	 * replaces it. No connection monitor is passed.
	 */
	static List<CloudEngineConfiguration> launch(AmazonConnection connection, AmazonAMICloudMachineLaunchRecipe recipe, int count) throws Exception {
		return connection.createEngineLauncher(recipe, count, null).launchEngines(false);
	}

	/**
	 * The group comes from EngineConfigurationManager.INSTANCE, one object shared by every test in
	 * the JVM.
	 */
	static CloudEngineGroup<?> group(AmazonConnection connection) {
		return EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineGroup(connection);
	}

	/**
	 * Calls are recorded as "instanceId status" or "instanceId failed" in a blocking queue, so
	 * that callbacks arriving on another thread can be awaited with poll.
	 */
	static class Recorder implements CloudEngineStateChangeListener {
		final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();

		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration engine) {
			// The casts assume every engine passed in is an AmazonCloudEngineConfiguration; any
			// other type fails inside the callback.
			_events.add(((AmazonCloudEngineConfiguration) engine).getInstanceId()+" "+((AmazonCloudEngineConfiguration) engine).getStatusDescription());
		}

		@Override
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration engine, Exception e) {
			_events.add(((AmazonCloudEngineConfiguration) engine).getInstanceId()+" failed");
		}
	}

	/**
	 * The account's custom recipes are listed ahead of the images found on the endpoint.
	 */
	@Test
	void listsCustomRecipesThenAvailableLoadEngineImages() throws Exception {
		AmazonConnection connection = connection("k1");
		connection.getAccount().getCustomRecipes().add(recipe(connection, "ami-1003"));
		List<String> names = new ArrayList<String>();
		for(AmazonAMICloudMachineLaunchRecipe r:connection.getCloudLaunchRecipes())
			names.add(r.getName()+"="+r.getId());
		// the pending image is dropped, the one stored outside a load-engine location skipped
		assertEquals("[custom ami-1003=ami-1003, load-engine-7.1=ami-1001]", names.toString());
	}

	@Test
	void validatesWithDryRunAndRefusesAnUnknownAccessKey() throws Exception {
		AmazonConnection connection = connection("k2");
		AmazonEC2 cached = connection.getConnection(true);
		// The request asks for 250 engines, yet the validated request carries MaxCount: 100.
		List<String> validated = connection.createEngineLauncher(recipe(connection, "ami-1001"), 250, null).validateCanLaunchEngines(true);
		assertTrue(validated.get(0).startsWith("Validated: "));
		assertTrue(validated.get(0).contains("MaxCount: 100"));
		// a forced refresh replaces the account's cached client
		assertNotSame(cached, connection.getConnection(true));

		// Same key name as the account above but an access key the endpoint does not accept.
		AmazonConnection stranger = new AmazonConnection(new AmazonConfiguration("stranger", "AKIDUNKNOWN", "secret", "k2"));
		Exception e = assertThrows(Exception.class, () -> stranger.createEngineLauncher(recipe(stranger, "ami-1001"), 1, null).validateCanLaunchEngines(true));
		assertTrue(e.getMessage().contains("AWS was not able to validate the provided access credentials"), e.getMessage());
		e = assertThrows(Exception.class, () -> launch(stranger, recipe(stranger, "ami-1001"), 1));
		assertTrue(e.getMessage().contains("AuthFailure"), e.getMessage());
		// Neither refused call left an instance behind: nothing with key name k2 exists.
		assertTrue(connection.getConnection(true).describeInstances(new DescribeInstancesRequest()
				.withFilters(new Filter("key-name").withValues("k2"))).getReservations().isEmpty());
	}

	@Test
	void launchesTaggedEnginesIntoTheAccountsGroup() throws Exception {
		AmazonConnection connection = connection("k3");
		final List<CloudEngineConfiguration> pending = new ArrayList<CloudEngineConfiguration>();
		// Records each engine registered as pending, in call order, so 652 can check it against
		// the returned list.
		CloudEngineConnectionMonitor monitor = new CloudEngineConnectionMonitor() {
			@Override
			public void registerPendingCloudEngineConnection(CloudEngineConfiguration engine) {
				pending.add(engine);
			}
		};
		AmazonEC2 cached = connection.getConnection(true);
		// Passing true builds a new client, which is why the client cached at 647 differs
		// afterwards.
		List<CloudEngineConfiguration> engines = connection.createEngineLauncher(recipe(connection, "ami-1001"), 3, monitor).launchEngines(true);
		assertNotSame(cached, connection.getConnection(true));

		assertEquals(3, engines.size());
		assertEquals(engines, pending);
		// Compared as sets because only membership of the group is asserted, not its order.
		assertEquals(new HashSet<Object>(engines), new HashSet<Object>(group(connection).getEngines()));
		Instance described = connection.getConnection(true).describeInstances(new DescribeInstancesRequest()
				.withInstanceIds(((AmazonCloudEngineConfiguration) engines.get(0)).getInstanceId())).getReservations().get(0).getInstances().get(0);
		assertEquals("load-engines", described.getSecurityGroups().get(0).getGroupName());
		// The id "any" does not matter: retrieveTags overwrites id and name from the instance's
		// tags and returns true because the AMI id tag is present.
		AmazonAMICloudMachineLaunchRecipe fromTags = new AmazonAMICloudMachineLaunchRecipe("any");
		assertTrue(AmazonCloudEngineTags.retrieveTags(described, fromTags));
		assertEquals("ami-1001", fromTags.getId());
	}

	@Test
	void updatesStatesAcrossPagesOnlyOnChange() throws Exception {
		// Three instances on pages of two mean the describe results cross a page boundary.
		AmazonConnection connection = connection("k4");
		Set<String> ids = new HashSet<String>();
		for(CloudEngineConfiguration e:launch(connection, recipe(connection, "ami-1001"), 3))
			ids.add(((AmazonCloudEngineConfiguration) e).getInstanceId()+" running");
		Recorder recorder = new Recorder();
		// The first update reports every engine once as running; the second at 672 finds no change
		// and reports nothing.
		group(connection).updateEngineStates(recorder);
		assertEquals(ids, new HashSet<String>(recorder._events));
		recorder._events.clear();
		group(connection).updateEngineStates(recorder);
		assertTrue(recorder._events.isEmpty());
	}

	@Test
	void terminatesAllEnginesThenDropsThemOnceTerminated() throws Exception {
		AmazonConnection connection = connection("k5");
		AmazonCloudEngineConfiguration engine = (AmazonCloudEngineConfiguration) launch(connection, recipe(connection, "ami-1001"), 1).get(0);
		Recorder recorder = new Recorder();
		// The shutting-down event is already queued when this returns, so it is read without
		// waiting; the update at 683 then reports "terminated" and removes the engine from the
		// group.
		group(connection).terminateAllEngines(recorder);
		assertEquals("[" + engine.getInstanceId() + " shutting-down]", recorder._events.toString());
		group(connection).updateEngineStates(recorder);
		assertTrue(group(connection).getEngines().isEmpty());
		assertTrue(recorder._events.contains(engine.getInstanceId() + " terminated"));
	}

	@Test
	void schedulesTerminationsAsOneBatchToTheDispatcher() throws Exception {
		AmazonConnection connection = connection("k6");
		List<CloudEngineConfiguration> engines = launch(connection, recipe(connection, "ami-1001"), 2);
		Recorder recorder = new Recorder();
		// Scheduled terminations report to the listeners registered on the cloud engine manager,
		// so the recorder is added there rather than passed per call.
		EngineConfigurationManager.INSTANCE.getCloudEngineManager().addEngineStateChangeListener(recorder);
		CloudEngineGroup<?> group = group(connection);
		// An engine whose instance id the endpoint does not know, marked running on the client
		// side so that it can be scheduled.
		AmazonCloudEngineConfiguration missing = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(
				new Instance().withInstanceId("i-missing"), connection), new Instance().withState(new InstanceState().withName("running")), null);
		group.addEngine(missing);
		group.scheduleTermination(engines.get(0));
		group.scheduleTermination(engines.get(1));

		Set<String> expected = new HashSet<String>();
		for(CloudEngineConfiguration e:engines)
			expected.add(((AmazonCloudEngineConfiguration) e).getInstanceId()+" shutting-down");
		Set<String> seen = new HashSet<String>();
		// Results arrive on another thread; a poll that times out adds null, and the set
		// comparison then fails.
		for(int i=0; i<2; i++)
			seen.add(recorder._events.poll(10, TimeUnit.SECONDS));
		assertEquals(expected, seen);

		// EC2 refuses a request holding an unknown instance: both engines failing shows one request
		group.scheduleTermination(missing);
		group.scheduleTermination(engines.get(0));
		seen.clear();
		for(int i=0; i<2; i++)
			seen.add(recorder._events.poll(10, TimeUnit.SECONDS));
		assertEquals(new HashSet<String>(Arrays.asList("i-missing failed", ((AmazonCloudEngineConfiguration) engines.get(0)).getInstanceId()+" failed")), seen);

		// The key name matches, but an engine launched through another connection is not in this
		// group and is rejected.
		AmazonConnection other = connection("k6");
		CloudEngineConfiguration foreign = launch(other, recipe(other, "ami-1001"), 1).get(0);
		assertThrows(IllegalArgumentException.class, () -> group.scheduleTermination(foreign));
	}

	@Test
	void discoversRunningEnginesRebuildingUnknownRecipesFromTags() throws Exception {
		AmazonConnection launching = connection("k7");
		// With no custom recipes, the first listed recipe is load-engine-7.1, that is ami-1001, an
		// image the endpoint reports.
		String known = ((AmazonCloudEngineConfiguration) launch(launching, launching.getCloudLaunchRecipes().iterator().next(), 1).get(0)).getInstanceId();
		// ami-1003 is not a listed image, so discovery can only rebuild this engine's recipe from
		// its tags.
		String tagged = ((AmazonCloudEngineConfiguration) launch(launching, recipe(launching, "ami-1003"), 1).get(0)).getInstanceId();
		// Launched directly, with no tags and an unlisted image: the expected set at 734 leaves it
		// out.
		launching.getConnection(true).runInstances(new RunInstancesRequest("ami-1003", 1, 1).withKeyName("k7"));

		// A fresh connection for the same key name, whose group starts without the engines
		// launched above.
		AmazonConnection restarted = connection("k7");
		group(restarted).discoverActiveEngines(EngineConfigurationManager.INSTANCE);
		Set<String> found = new HashSet<String>();
		for(CloudEngineConfiguration e:group(restarted).getEngines())
			found.add(((AmazonCloudEngineConfiguration) e).getInstanceId());
		Set<String> expected = new HashSet<String>();
		expected.add(known);
		expected.add(tagged);
		assertEquals(expected, found);
	}
}
