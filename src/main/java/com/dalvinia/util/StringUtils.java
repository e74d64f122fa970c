/*
 * Shared empty String array and an array printer based on Arrays.toString, which prints a null
 * array as "null".
 */
package com.dalvinia.util;

import java.util.Arrays;

public class StringUtils {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static String printArray(String[] array_) {
        return Arrays.toString(array_);
    }
}
