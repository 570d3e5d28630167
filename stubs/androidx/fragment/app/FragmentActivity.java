/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AAR-only): a ComponentActivity whose
 * support fragment manager is the framework one behind the androidx names.
 */
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
