package app.resids;

import com.xiaomi.fido.R;

/**
 * View ids of the select-authenticator layouts.
 */
public final class ViewIds {
    public static final int dialogText = R.id.dialogText;
    public static final int cancelButton = R.id.cancelButton;
    public static final int okButton = R.id.okButton;
    public static final int listView = R.id.listView;
    public static final int radioSelect = R.id.radioSelect;
    public static final int imageIcon = R.id.imageIcon;
    public static final int textTitle = R.id.textTitle;
    public static final int textDescription = R.id.textDescription;
}
