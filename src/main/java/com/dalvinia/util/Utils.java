package com.dalvinia.util;

public class Utils {
    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a_, Object b_) {
        return a_ == null ? b_ == null : a_.equals(b_);
    }
}
