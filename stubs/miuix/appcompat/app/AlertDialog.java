/*
 * Stand-in for the vendor UI library's alert dialog under its long name (not served by any
 * registry): the dialog of o_2, whose Builder creates this type.
 */
package miuix.appcompat.app;

import android.content.Context;

public class AlertDialog extends o_2 {
    public AlertDialog(android.app.AlertDialog dialog) {
        super(dialog);
    }

    public static class Builder extends o_2.b_2 {
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public AlertDialog a() {
            return new AlertDialog(builder.create());
        }
    }
}
