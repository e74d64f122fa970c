/*
 * Singleton that gives access to one SessionLog, created with the manager and kept for its
 * lifetime.
 */
package com.dalvinia.util.usage;

public class UsageLoggingManager {
    public static UsageLoggingManager getInstance() {
        return INSTANCE;
    }

    public SessionLog getSessionLog() {
        return _session_log;
    }

    private final SessionLog _session_log = new SessionLog();
    private static final UsageLoggingManager INSTANCE = new UsageLoggingManager();
}
