/*
 * Holds a single resource value identifier as an int constant.
 */
package app.resvalues;

public final class ResValuesGroupTwo {
    public static final int value = 2131427392;
}
