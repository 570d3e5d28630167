/*
 * Host exposing its scroll range and receiving scrolled distances.
 */
package app.nestedscroll;

public interface ScrollHost {
    int getScrollRange();
    void onScrolled(int dx, int dy);
}
