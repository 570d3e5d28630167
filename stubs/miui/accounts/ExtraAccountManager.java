/*
 * Stand-in for the vendor framework's account helper: the signed-in vendor account is the first
 * account of the vendor's account type that Android's AccountManager holds, or null.
 */
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class ExtraAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    private ExtraAccountManager() {
    }

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }
}
