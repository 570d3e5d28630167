/*
 * Holds integer arrays, each paired with index constants that give an entry's position in that
 * array. The values within each array are in ascending order. Because the constants are plain
 * positions, inserting or removing an entry means renumbering every later constant of that array.
 * Several arrays share values at different positions, so an index declared for one array must not
 * be used on another.
 */
package app.ui.res;

public final class StyleableAttrs {
    /**
     * Two entries and no index constants.
     */
    public static final int[] selectableBackgroundAttrs = { 16843534, 2130969980 };

    /**
     * Its six values equal switchAttrs positions 0 to 2 and 5 to 7, so the value at index 3 here
     * sits at index 5 there.
     */
    public static final int[] twoStateAttrs = { 16843247, 16843248, 16843249, 2130969153, 2130970109, 2130970110 };
    public static final int twoStateAttrsIndex0 = 0;
    public static final int twoStateAttrsIndex1 = 1;
    public static final int twoStateAttrsIndex2 = 2;
    public static final int twoStateAttrsIndex3 = 3;
    public static final int twoStateAttrsIndex4 = 4;
    public static final int twoStateAttrsIndex5 = 5;

    /**
     * Twelve entries, covered one for one by dialogAttrsIndex0 through dialogAttrsIndex11.
     */
    public static final int[] dialogAttrs = { 16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130969132, 2130969133, 2130969139, 2130969149, 2130969767, 2130969838 };
    public static final int dialogAttrsIndex0 = 0;
    public static final int dialogAttrsIndex1 = 1;
    public static final int dialogAttrsIndex2 = 2;
    public static final int dialogAttrsIndex3 = 3;
    public static final int dialogAttrsIndex4 = 4;
    public static final int dialogAttrsIndex5 = 5;
    public static final int dialogAttrsIndex6 = 6;
    public static final int dialogAttrsIndex7 = 7;
    public static final int dialogAttrsIndex8 = 8;
    public static final int dialogAttrsIndex9 = 9;
    public static final int dialogAttrsIndex10 = 10;
    public static final int dialogAttrsIndex11 = 11;

    /**
     * Its only value is also the last entry of listAttrs, at listAttrsIndex4.
     */
    public static final int[] singleAttrs = { 2130970320 };
    public static final int singleAttrsIndex0 = 0;

    /**
     * Five entries; the first four equal multiListAttrs in the same order, so indexes 0 to 3 match
     * in both arrays.
     */
    public static final int[] listAttrs = { 16842930, 16843256, 2130969224, 2130969227, 2130970320 };
    public static final int listAttrsIndex0 = 0;
    public static final int listAttrsIndex1 = 1;
    public static final int listAttrsIndex2 = 2;
    public static final int listAttrsIndex3 = 3;
    public static final int listAttrsIndex4 = 4;

    /**
     * Same as listAttrs without its last entry.
     */
    public static final int[] multiListAttrs = { 16842930, 16843256, 2130969224, 2130969227 };
    public static final int multiListAttrsIndex0 = 0;
    public static final int multiListAttrsIndex1 = 1;
    public static final int multiListAttrsIndex2 = 2;
    public static final int multiListAttrsIndex3 = 3;

    /**
     * Thirty-six entries, one for each constant from itemAttrsIndex0 to itemAttrsIndex35. The
     * value at itemAttrsIndex3 is also the first entry of layoutSizeAttrs and rangeAttrs.
     */
    public static final int[] itemAttrs = { 16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968701, 2130968703, 2130969116, 2130969119, 2130969208, 2130969210, 2130969344, 2130969391, 2130969397, 2130969436, 2130969467, 2130969481, 2130969785, 2130969820, 2130969979, 2130969993, 2130970014, 2130970108, 2130970262, 2130970339 };
    public static final int itemAttrsIndex0 = 0;
    public static final int itemAttrsIndex1 = 1;
    public static final int itemAttrsIndex2 = 2;
    public static final int itemAttrsIndex3 = 3;
    public static final int itemAttrsIndex4 = 4;
    public static final int itemAttrsIndex5 = 5;
    public static final int itemAttrsIndex6 = 6;
    public static final int itemAttrsIndex7 = 7;
    public static final int itemAttrsIndex8 = 8;
    public static final int itemAttrsIndex9 = 9;
    public static final int itemAttrsIndex10 = 10;
    public static final int itemAttrsIndex11 = 11;
    public static final int itemAttrsIndex12 = 12;
    public static final int itemAttrsIndex13 = 13;
    public static final int itemAttrsIndex14 = 14;
    public static final int itemAttrsIndex15 = 15;
    public static final int itemAttrsIndex16 = 16;
    public static final int itemAttrsIndex17 = 17;
    public static final int itemAttrsIndex18 = 18;
    public static final int itemAttrsIndex19 = 19;
    public static final int itemAttrsIndex20 = 20;
    public static final int itemAttrsIndex21 = 21;
    public static final int itemAttrsIndex22 = 22;
    public static final int itemAttrsIndex23 = 23;
    public static final int itemAttrsIndex24 = 24;
    public static final int itemAttrsIndex25 = 25;
    public static final int itemAttrsIndex26 = 26;
    public static final int itemAttrsIndex27 = 27;
    public static final int itemAttrsIndex28 = 28;
    public static final int itemAttrsIndex29 = 29;
    public static final int itemAttrsIndex30 = 30;
    public static final int itemAttrsIndex31 = 31;
    public static final int itemAttrsIndex32 = 32;
    public static final int itemAttrsIndex33 = 33;
    public static final int itemAttrsIndex34 = 34;
    public static final int itemAttrsIndex35 = 35;

    /**
     * Four entries and no index constants.
     */
    public static final int[] layoutSizeAttrs = { 16842994, 16843049, 16843050, 2130968702 };

    /**
     * Holds the same four values, in the same order, as layoutSizeAttrs.
     */
    public static final int[] compatLayoutSizeAttrs = { 16842994, 16843049, 16843050, 2130968702 };

    public static final int[] groupAttrs = { 16843239, 2130969428, 2130969786 };
    /**
     * Position 0 of groupAttrs has no constant; only indexes 1 and 2 are declared.
     */
    public static final int groupAttrsIndex1 = 1;
    public static final int groupAttrsIndex2 = 2;

    public static final int[] imageAttrs = { 16843039, 16843040, 2130969640, 2130969646 };
    /**
     * Only positions 2 and 3 of imageAttrs have constants; positions 0 and 1 have none.
     */
    public static final int imageAttrsIndex2 = 2;
    public static final int imageAttrsIndex3 = 3;

    /**
     * Seventeen entries and no index constants.
     */
    public static final int[] customAttrs = { 2130968867, 2130969142, 2130969189, 2130969199, 2130969850, 2130969852, 2130969853, 2130969860, 2130969861, 2130969862, 2130969863, 2130969881, 2130969889, 2130969890, 2130969976, 2130970115, 2130970116 };

    public static final int[] rangeAttrs = { 16842994, 16843062, 2130968696, 2130969654, 2130969974, 2130970003, 2130970317 };
    /**
     * Seven entries; the constants cover positions 1 to 6 but not position 0.
     */
    public static final int rangeAttrsIndex1 = 1;
    public static final int rangeAttrsIndex2 = 2;
    public static final int rangeAttrsIndex3 = 3;
    public static final int rangeAttrsIndex4 = 4;
    public static final int rangeAttrsIndex5 = 5;
    public static final int rangeAttrsIndex6 = 6;

    /**
     * Ten entries, indexed 0 to 9; compatSwitchAttrs repeats it value for value.
     */
    public static final int[] switchAttrs = { 16843247, 16843248, 16843249, 16843627, 16843628, 2130969153, 2130970109, 2130970110, 2130970119, 2130970120 };
    public static final int switchAttrsIndex0 = 0;
    public static final int switchAttrsIndex1 = 1;
    public static final int switchAttrsIndex2 = 2;
    public static final int switchAttrsIndex3 = 3;
    public static final int switchAttrsIndex4 = 4;
    public static final int switchAttrsIndex5 = 5;
    public static final int switchAttrsIndex6 = 6;
    public static final int switchAttrsIndex7 = 7;
    public static final int switchAttrsIndex8 = 8;
    public static final int switchAttrsIndex9 = 9;

    /**
     * Its index constants have the same numbers as the switchAttrs ones, so a position means the
     * same value in either array.
     */
    public static final int[] compatSwitchAttrs = { 16843247, 16843248, 16843249, 16843627, 16843628, 2130969153, 2130970109, 2130970110, 2130970119, 2130970120 };
    public static final int compatSwitchAttrsIndex0 = 0;
    public static final int compatSwitchAttrsIndex1 = 1;
    public static final int compatSwitchAttrsIndex2 = 2;
    public static final int compatSwitchAttrsIndex3 = 3;
    public static final int compatSwitchAttrsIndex4 = 4;
    public static final int compatSwitchAttrsIndex5 = 5;
    public static final int compatSwitchAttrsIndex6 = 6;
    public static final int compatSwitchAttrsIndex7 = 7;
    public static final int compatSwitchAttrsIndex8 = 8;
    public static final int compatSwitchAttrsIndex9 = 9;
}
