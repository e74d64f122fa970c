package com.dalvinia.privilege;

public class PrivilegeManager {
    /** The licence announced by a controller running without a load-test licence. */
    public static final String DEMO_LICENSE = "DEMO";

    public static PrivilegeManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the valid load-test licence, or null when none is installed
     */
    public PrivilegeSet getValidLoadtestPrivilegeSet() {
        // no licence is installed
        return null;
    }

    private static final PrivilegeManager INSTANCE = new PrivilegeManager();
}
