/*
 * Callbacks for a view's scroll position changes and for scroll state transitions.
 */
package app.nestedscroll;

import android.view.View;

public interface ScrollChangeListener {
    void onViewScrolled(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

    void onScrollStateChanged(int oldState, int newState, boolean modifyByPress);
}
