/*
 * Callback given a fling's horizontal and vertical velocity, returning a boolean.
 */
package app.nestedscroll;

public interface FlingListener {
    boolean onFling(float velocityX, float velocityY);
}
