/*
 * Callback receiving a content inset rectangle whenever it changes.
 */
package app.nestedscroll;

import android.graphics.Rect;

public interface ContentInsetListener {
    void onContentInsetChanged(Rect rect);
}
