package com.dalvinia.privilege;

/**
 * The privileges granted by one licence.
 */
public interface PrivilegeSet {
    String getSerial();
}
