/*
 * Sets up view elevation in one of three ways: a bounds-based outline, a state-driven animator
 * that raises or lowers elevation, or an animator loaded from the view's stateListAnimator
 * attribute.
 */
package app.widget.behavior;

import a4.m_2;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import k3.g_2;

public class ElevationCompat {
    public static final int[] stateListAnimatorAttrs = new int[]{android.R.attr.stateListAnimator};

    public static void setBoundsOutlineProvider(@NonNull View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public static void applyElevationState(@NonNull View view, float elevation) {
        // The animation length comes from the integer resource g_2.a.
        int duration = view.getResources().getInteger(g_2.a);
        StateListAnimator stateListAnimator = new StateListAnimator();

        // StateListAnimator picks the first state set that matches, so order matters. An enabled
        // view with k3.b_2.I set and k3.b_2.J unset animates to 0; any other enabled state
        // animates to the given elevation.
        int[] disable = new int[]{
                android.R.attr.state_enabled, k3.b_2.I, -k3.b_2.J};
        stateListAnimator.addState(disable, ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(duration));

        int[] enable = new int[]{android.R.attr.state_enabled};
        stateListAnimator.addState(enable, ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(duration));

        // The empty set matches every state, so it must stay last; disabled views drop to 0
        // immediately.
        int[] none = new int[0];
        stateListAnimator.addState(none, ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(0));

        view.setStateListAnimator(stateListAnimator);
    }

    public static void loadStateListAnimator(@NonNull View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = view.getContext();
        TypedArray a = m_2.h(
                context, attrs, stateListAnimatorAttrs, defStyleAttr, defStyleRes);
        try {
            // Index 0 is the only attribute requested. Without a value the view's animator is left
            // unchanged, and the finally block recycles the array even if inflation throws.
            if (a.hasValue(0)) {
                int stateListAnimResID = a.getResourceId(0, 0);
                view.setStateListAnimator(
                        AnimatorInflater.loadStateListAnimator(context, stateListAnimResID));
            }
        } finally {
            a.recycle();
        }
    }

}
