// Stand-in for the support library's ActionBarActivity (appcompat-v7 comes only as an AAR from Google's
// repository): an Activity whose support action bar is the platform action bar of its window.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
