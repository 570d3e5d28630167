/*
 * Animates a view's alpha out to transparent or in from transparent, with the opaque end taken
 * from AlphaConfig's night or normal value depending on night mode.
 */
package ui.animation2;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import theme.NightModeUtil;

import style.AlphaConfig;

public class FadeAnimator {

    /**
     * The fade starts from the mode's alpha, not the view's current alpha, so a partly faded view
     * jumps to that value first.
     */
    public static void fadeOut(View view) {
        // fade from the mode's alpha to transparent
        ObjectAnimator alpha =  ObjectAnimator.ofFloat(view, "alpha",
                NightModeUtil.isNightMode(view.getContext()) ? AlphaConfig.night : AlphaConfig.normal, 0f);
        alpha.setInterpolator(new DecelerateInterpolator(1.5f));
        // Fade-out runs 250 ms, shorter than fadeIn's 300 ms.
        alpha.setDuration(250);
        alpha.start();
    }
    public static void fadeIn(View view) {
        // fade from transparent to the mode's alpha
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha",
                0f, NightModeUtil.isNightMode(view.getContext()) ? AlphaConfig.night : AlphaConfig.normal);
        alpha.setInterpolator(new DecelerateInterpolator(1.5f));
        alpha.setDuration(300);
        alpha.start();
    }


}
