/*
 * Stand-in for androidx.fragment.app.Fragment (AAR-only): the framework Fragment, whose engine
 * runs the screens; FragmentActivity's manager hands these out.
 */
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
