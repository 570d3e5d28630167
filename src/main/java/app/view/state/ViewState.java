/*
 * Wraps one View and snapshots its visibility and alpha at construction, so each property can be
 * overridden and later restored to that snapshot.
 */
package app.view.state;

import android.view.View;

public class ViewState {

    public final View view;

    // Values the view had when this state was created, restored when an override is cleared.
    public int visibility;
    public float alpha;

    /**
     * These flags record whether an override is currently in effect.
     */
    public boolean visibilityApplied;
    public boolean alphaApplied;

    public ViewState(View view) {
        this.view = view;
        visibility = view.getVisibility();
        alpha = view.getAlpha();
    }

    /**
     * When applied is false, the passed alpha is ignored. The snapshot is never rewritten, so
     * clearing always restores the alpha the view had at construction.
     */
    public void updateAlpha(boolean applied, float alpha) {
        this.alphaApplied = applied;
        if (applied) view.setAlpha(alpha);
        else         view.setAlpha(this.alpha);
    }

    public void updateVisibility(boolean applied, int visibility) {
        this.visibilityApplied = applied;
        if (applied) view.setVisibility(visibility);
        else         view.setVisibility(this.visibility);
    }
}
