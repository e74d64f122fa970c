package com.dalvinia.privilege;

public interface DemoConflictListener {
    /**
     * The running test was halted because of a demo licence conflict with the controller at address_.
     */
    void demoConflictDetected(String address_);
}
