package com.aldelix.trainer.controller;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.dalvinia.util.MethodDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the load test. Listeners get event type 0 when a test starts, type 1 on each tick while it
 * runs and type 2 when it is halted.
 */
public class LoadtestController {

	public static final long TICK_PERIOD_MS = 1000;

	private static final LoadtestController INSTANCE = new LoadtestController();

	private final MethodDispatcher _listeners = new MethodDispatcher(iProcessListener.class);
	private final iProcessListener _dispatcher = (iProcessListener) MethodDispatcher.getImplementation(_listeners);
	private final Timer _ticker = new Timer("loadtest ticks", true);
	private TimerTask _ticks;

	public static LoadtestController getInstance() {
		return INSTANCE;
	}

	public void addListener(iProcessListener listener) {
		_listeners.addTarget(listener);
	}

	public synchronized boolean isActive() {
		return _ticks!=null;
	}

	/**
	 * Starts a test unless one is running.
	 */
	public synchronized void startLoadtest() {
		if(_ticks!=null)
			return;
		_dispatcher.update(new ProcessEvent(0));
		_ticks = new TimerTask() {
			@Override
			public void run() {
				_dispatcher.update(new ProcessEvent(1));
			}
		};
		_ticker.scheduleAtFixedRate(_ticks, TICK_PERIOD_MS, TICK_PERIOD_MS);
	}

	public synchronized void halt() {
		if(_ticks==null)
			return;
		_ticks.cancel();
		_ticks = null;
		_dispatcher.update(new ProcessEvent(2));
	}
}
