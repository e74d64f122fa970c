/*
 * Reports LOADTEST when PrivilegeManager returns a valid load-test licence and DEMO otherwise; the
 * check runs again on every call.
 */
package com.dalvinia.privilege;

public class ApplicationMode {
    public enum Mode {
        DEMO, LOADTEST
    }

    public static ApplicationMode getInstance() {
        return INSTANCE;
    }

    public Mode getBestLicensedMode() {
        return PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null ? Mode.DEMO : Mode.LOADTEST;
    }

    private static final ApplicationMode INSTANCE = new ApplicationMode();
}
