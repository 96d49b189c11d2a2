/*
 * Holds one int, zero, assigned in a static initializer.
 */
package com.cydelor.home;

public class HomeDefaultConstants {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

}
