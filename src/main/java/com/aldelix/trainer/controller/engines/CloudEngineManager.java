/*
 * Central registry of engine groups, one per account, with a shared event dispatcher and a
 * single-thread scheduler for cloud engine tasks. An engine reaches its group through its
 * connection's account, which is the map key. Listeners added here receive every call made on the
 * dispatcher proxy, in the order they were added.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.util.MethodDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps one engine group per account, schedules cloud engine tasks and dispatches engine events.
 */
public class CloudEngineManager {

	/**
	 * Keyed by the account object's equals and hashCode; every access goes through the
	 * synchronized getEngineGroup.
	 */
	private final Map<CloudAccountConfiguration,CloudEngineGroup<?>> _groups = new HashMap<CloudAccountConfiguration,CloudEngineGroup<?>>();
	private final MethodDispatcher _engine_listeners = new MethodDispatcher(CloudEngineStateChangeListener.class);
	private final CloudEngineStateChangeListener _engine_event_dispatcher = (CloudEngineStateChangeListener) MethodDispatcher.getImplementation(_engine_listeners);
	/**
	 * One daemon thread runs every scheduled task in turn, so a slow task delays the others, and
	 * the thread does not keep the JVM alive.
	 */
	private final ScheduledExecutorService _task_scheduling_service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cloud engine tasks");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Package-private: EngineConfigurationManager creates the single instance.
	 */
	CloudEngineManager() {
	}

	/**
	 * The account's group, made by the connection on first use.
	 */
	public synchronized CloudEngineGroup<?> getEngineGroup(CloudAccountConnection<?> connection) {
		CloudEngineGroup<?> group = _groups.get(connection.getAccount());
		// A missing group is created and stored while the lock is held, so concurrent callers for
		// one account get the same group.
		if(group==null) {
			group = connection.createNewEngineGroup();
			_groups.put(connection.getAccount(), group);
		}
		return group;
	}

	/**
	 * Used by EngineConfigurationManager.addConfiguration; the group's addEngine runs after
	 * getEngineGroup has released the lock.
	 */
	void addEngine(CloudEngineConfiguration engine) {
		getEngineGroup(engine._connection).addEngine(engine);
	}

	public void addEngineStateChangeListener(CloudEngineStateChangeListener listener) {
		_engine_listeners.addTarget(listener);
	}

	public ScheduledExecutorService getCloudEngineTaskSchedulingService() {
		return _task_scheduling_service;
	}

	public CloudEngineStateChangeListener getEngineEventDispatcher() {
		return _engine_event_dispatcher;
	}
}
