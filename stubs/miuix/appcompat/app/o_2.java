/*
 * Stand-in for the vendor UI library's alert dialog under its short name (not served by any
 * registry): it hands each call on to android.app.AlertDialog and its Builder. AlertDialog is the
 * same dialog under its long name.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

public class o_2 {
    public final android.app.AlertDialog dialog;

    public o_2(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    /** The button for DialogInterface.BUTTON_POSITIVE and the others; valid after show(). */
    public Button m(int whichButton) {
        return dialog.getButton(whichButton);
    }

    public static class b_2 {
        public final android.app.AlertDialog.Builder builder;

        public b_2(Context context, int themeResId) {
            builder = new android.app.AlertDialog.Builder(context, themeResId);
        }

        public b_2 c(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public b_2 o(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public b_2 d(View titleView) {
            builder.setCustomTitle(titleView);
            return this;
        }

        public b_2 f(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public b_2 g(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public b_2 h(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public b_2 l(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public b_2 n(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public b_2 i(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public o_2 a() {
            return new o_2(builder.create());
        }
    }
}
