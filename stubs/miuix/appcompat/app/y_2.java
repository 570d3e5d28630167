/*
 * Stand-in for the vendor UI library's progress dialog (not served by any registry): Android's
 * ProgressDialog, with the library's short name for setting the message.
 */
package miuix.appcompat.app;

import android.app.ProgressDialog;
import android.content.Context;

public class y_2 extends ProgressDialog {
    public y_2(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void M(CharSequence message) {
        setMessage(message);
    }
}
