/*
 * Runs a view transition with a fade animator while loading and a slide animator otherwise,
 * reusing the held animator if one exists.
 */
package ui.animation;

import android.view.View;

import miuix.appcompat.app.o_2;

import ui.animation2.FadeAnimator2;
import ui.animation2.SlideAnimator;
import ui.animation2.ViewTransitionListener;

public class AnimationController {
    public ViewTransitionListener animator;

    public void cancel() {
        if (animator != null) {
            animator.reset();
        }
    }

    public void start(View imageView, boolean loading, View mAuthBtn, AnimationController.OnFinishListener onFinishListener) {
        if (animator == null) {
            animator = loading ? new FadeAnimator2() : new SlideAnimator();
        }
        animator.startTransitionWithListener(imageView, mAuthBtn, onFinishListener);
        // Dropping the animator after start means the next call builds a fresh one, and cancel
        // then has nothing to reset.
        animator = null;
    }

    public void startWithDirection(View from, View to, boolean loading, boolean reverse, o_2.e_2 listener) {
        if (animator == null) {
            animator = loading ? new FadeAnimator2() : new SlideAnimator();
        }
        // Unlike start, the animator stays held here, so cancel can reset it.
        animator.startTransition(from, to, reverse, listener);
    }

    public interface OnFinishListener {
        void onEnd();
    }
}
