package app.resids;

public final class ResIdsGroupOne {
    /**
     * Compile-time constants are inlined into callers, so changing one requires rebuilding them.
     */
    public static final int firstResId = 2131558434;

    public static final int secondResId = 2131558682;

    public static final int thirdResId = 2131558711;
}
