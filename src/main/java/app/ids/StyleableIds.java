/*
 * Groups fixed integer attribute-id arrays with small index and flag constants. Each array is a
 * public static final int array, and several arrays share entries: attrSetCompact holds the first
 * and third entries of attrSetDialog, and attrSetIcon begins with the first entry of
 * attrSetCommon. The ordinal constants 0, 1 and 2 are positions, so each stays below every array's
 * length. The flag constants give the two values 0 and 1.
 */
package app.ids;

/**
 * Styleable attribute arrays and the indices into them.
 */
public final class StyleableIds {

    /**
     * The ordinals are plain int positions, so an ordinal is valid for an array only while that
     * array has more entries than the ordinal's value.
     */
    public static final int ordinalZero = 0;
    public static final int ordinalOne = 1;
    public static final int ordinalTwo = 2;

    public static final int flagOff = 0;
    public static final int flagOn = 1;

    public static final int[] attrSetCommon = {
            16843173,
            16843551,
            16844359,
            2130968705,
            2130969471
    };

    public static final int[] attrSetExtra = {
            2130969330,
            2130969331,
            2130969332,
            2130969333,
            2130969334,
            2130969335,
            2130969336
    };

    public static final int[] attrSetStyled = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969328,
            2130969337,
            2130969338,
            2130969339,
            2130970315
    };

    public static final int[] attrSetDialog = {
            16842755,
            16842960,
            16842961
    };

    /**
     * Same values as attrSetDialog, minus its middle entry; the order is kept.
     */
    public static final int[] attrSetCompact = {
            16842755,
            16842961
    };

    public static final int[] attrSetLayout = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * The first element repeats the first element of attrSetCommon.
     */
    public static final int[] attrSetIcon = {16843173, 16844052};
}
