/*
 * Exposes four fixed int constants for reference elsewhere; the class holds no state or behaviour.
 */
package com.garletra.fido2.ui;

public final class ResourceIdHolderThree {
    public static final int firstId = 2131230883;
    public static final int secondId = 2131230884;
    public static final int thirdId = 2131230925;
    public static final int fourthId = 2131230926;
}
