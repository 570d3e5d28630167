/*
 * Contract for a yes-or-no test on window info.
 */
package app.layout;

import miuix.appcompat.app.s_2;

public interface WindowSizePredicate {
    boolean matches(s_2.a_2 info);
}
