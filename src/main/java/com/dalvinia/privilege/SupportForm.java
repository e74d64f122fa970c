package com.dalvinia.privilege;

/**
 * The form a support question is asked from.
 */
public class SupportForm {
}
