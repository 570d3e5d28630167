/*
 * Holds two resource value identifiers as int constants.
 */
package app.resvalues;

public final class ResValuesGroupOne {
    public static final int firstValue = 2131034123;

    public static final int secondValue = 2131034124;
}
