/*
 * One int ID constant; its value is compiled into every class that reads it.
 */
package app.res;

public final class StringIds {
    public static final int password_toggle_content_description = 2131886224;
}
