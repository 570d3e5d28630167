/*
 * Integer arrays of attribute IDs, with int constants naming positions in some of them. Each array
 * is in ascending order. Each index constant equals the position of the entry it picks, so
 * inserting, removing or reordering entries changes what every later index reads. final fixes only
 * the array references, so a write into an element is seen by every reader of that array. Several
 * arrays repeat values or whole runs of another array.
 */
package ui.attrs;

// Attribute sets for obtaining styled attributes, with indices into some of them.
public final class AttrIds {
    /**
     * Five consecutive values, 2130968653 to 2130968657; this class gives it no index constants.
     */
    public static final int[] FirstStyleable = new int[] { 2130968653, 2130968654, 2130968655, 2130968656,
            2130968657 };
    /**
     * Its first value, 16842755, is also TwentySecondStyleable's only entry, and its second,
     * 16843551, is SeventhStyleable's second entry.
     */
    public static final int[] SecondStyleable = new int[] { 16842755, 16843551 };
    /**
     * Position 1 selects 16843551.
     */
    public static final int SecondStyleable_index1 = 1;
    public static final int[] ThirdStyleable = new int[] { 2130969917, 2130969992 };
    /**
     * Eight entries, each named by an index constant below; FourthStyleable_index3 = 3 reads
     * 2130969796.
     */
    public static final int[] FourthStyleable = new int[] { 2130968732, 2130968847, 2130969792, 2130969796,
            2130969798, 2130969801, 2130969926, 2130970111 };
    public static final int FourthStyleable_index0 = 0;
    public static final int FourthStyleable_index1 = 1;
    public static final int FourthStyleable_index2 = 2;
    public static final int FourthStyleable_index3 = 3;
    public static final int FourthStyleable_index4 = 4;
    public static final int FourthStyleable_index5 = 5;
    public static final int FourthStyleable_index6 = 6;
    public static final int FourthStyleable_index7 = 7;
    /**
     * Twelve entries; FifthStyleable_index8 = 8 reads 2130969896, the ninth value.
     */
    public static final int[] FifthStyleable = new int[] { 2130968691, 2130968886, 2130969327, 2130969359,
            2130969381, 2130969382, 2130969383, 2130969774, 2130969896, 2130970259, 2130970261, 2130970340 };
    public static final int FifthStyleable_index0 = 0;
    public static final int FifthStyleable_index1 = 1;
    public static final int FifthStyleable_index2 = 2;
    public static final int FifthStyleable_index3 = 3;
    public static final int FifthStyleable_index5 = 5;
    public static final int FifthStyleable_index6 = 6;
    public static final int FifthStyleable_index7 = 7;
    public static final int FifthStyleable_index8 = 8;
    public static final int FifthStyleable_index9 = 9;
    public static final int FifthStyleable_index10 = 10;
    public static final int FifthStyleable_index11 = 11;
    /**
     * 29 entries: six smaller values, then 23 larger ones; positions 2 to 5 hold the four values
     * that open TwentyFourthStyleable.
     */
    public static final int[] SixthStyleable = new int[] { 16843071, 16843072, 16843105, 16843106, 16843107,
            16843108, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968845, 2130968846,
            2130968848, 2130969061, 2130969062, 2130969064, 2130969065, 2130969067, 2130969704, 2130969705,
            2130969706, 2130969708, 2130969709, 2130969710, 2130969711, 2130969712, 2130969713, 2130969787 };
    /**
     * Its first value, 16843173, is also the first entry of EleventhStyleable.
     */
    public static final int[] SeventhStyleable = new int[] { 16843173, 16843551, 16844359, 2130968705,
            2130969471 };
    /**
     * Seven consecutive values, 2130969330 to 2130969336.
     */
    public static final int[] EighthStyleable = new int[] { 2130969330, 2130969331, 2130969332, 2130969333,
            2130969334, 2130969335, 2130969336 };
    public static final int[] NinthStyleable = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144,
            2130969328, 2130969337, 2130969338, 2130969339, 2130970315 };
    public static final int[] TenthStyleable = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171,
            16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] EleventhStyleable = new int[] { 16843173, 16844052 };
    /**
     * Same three values as SixteenthStyleable, in the same positions.
     */
    public static final int[] TwelfthStyleable = new int[] { 2130969642, 2130969658, 2130970150 };
    public static final int[] ThirteenthStyleable = new int[] { 2130969697, 2130969698, 2130969699, 2130969700,
            2130969701, 2130969702, 2130969703 };
    public static final int[] FourteenthStyleable = new int[] { 2130969557, 2130969720, 2130969752 };
    /**
     * Holds TwelfthStyleable's values with 2130969120 before them and 2130969752 before the last,
     * so positions differ: 2130969658 is at 1 in TwelfthStyleable but at 2 here.
     */
    public static final int[] FifteenthStyleable = new int[] { 2130969120, 2130969642, 2130969658, 2130969752,
            2130970150 };
    public static final int[] SixteenthStyleable = new int[] { 2130969642, 2130969658, 2130970150 };
    /**
     * SeventeenthStyleable to TwentiethStyleable all open with the same six values and differ only
     * in which of 2130969707, 2130969708, 2130969711 and 2130969713 follow.
     */
    public static final int[] SeventeenthStyleable = new int[] { 16843176, 16843177, 16843178, 16843179,
            16843180, 16843604, 2130969708, 2130969711, 2130969713 };
    public static final int[] EighteenthStyleable = new int[] { 16843176, 16843177, 16843178, 16843179,
            16843180, 16843604, 2130969707, 2130969708, 2130969711, 2130969713 };
    public static final int[] NineteenthStyleable = new int[] { 16843176, 16843177, 16843178, 16843179,
            16843180, 16843604, 2130969708, 2130969711 };
    /**
     * Identical to EighteenthStyleable.
     */
    public static final int[] TwentiethStyleable = new int[] { 16843176, 16843177, 16843178, 16843179,
            16843180, 16843604, 2130969707, 2130969708, 2130969711, 2130969713 };
    /**
     * Equals the last five entries of TwentiethStyleable, so each value sits five positions
     * earlier here.
     */
    public static final int[] TwentyFirstStyleable = new int[] { 16843604, 2130969707, 2130969708, 2130969711,
            2130969713 };
    public static final int[] TwentySecondStyleable = new int[] { 16842755 };
    public static final int[] TwentyThirdStyleable = new int[] { 16842960, 2130969202, 2130969365 };
    public static final int[] TwentyFourthStyleable = new int[] { 16843105, 16843106, 16843107, 16843108,
            2130970370 };
    /**
     * 32 ascending but non-consecutive values, so a position cannot be computed from a value:
     * position 3 holds 2130968982, not 2130968977.
     */
    public static final int[] TwentyFifthStyleable = new int[] { 2130968974, 2130968975, 2130968977,
            2130968982, 2130968983, 2130968984, 2130968985, 2130968987, 2130968989, 2130968991, 2130968994,
            2130968996, 2130968998, 2130968999, 2130969000, 2130969001, 2130969003, 2130969005, 2130969006,
            2130969012, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969020, 2130969021,
            2130969023, 2130969024, 2130969025, 2130969028, 2130969935 };
}
