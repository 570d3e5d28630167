/*
 * Exposes one fixed int constant, resourceId, with no other state or behaviour.
 */
package com.garletra.fido2.ui;

public final class ResourceIdHolderOne {
    public static final int resourceId = 2130772058;
}
