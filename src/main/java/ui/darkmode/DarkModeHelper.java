/*
 * Recolors a color that matches a configured target by blending it toward a background color with
 * a strength derived from a user level and the display density, then optionally overlaying a faint
 * tint. The original alpha is read before blending and passed to the last call.
 */
package ui.darkmode;

import android.content.Context;
import android.graphics.Color;

import k3.b_2;

public class DarkModeHelper {
    /**
     * Math.round(5.1) gives 5, used as the alpha passed with the tint color.
     */
    public static final int ALPHA_STEP = (int) Math.round(5.1);

    public final boolean enabled;
    public final int backgroundColor;
    public final int tintColor;
    public final int targetColor;
    public final float density;

    public DarkModeHelper(Context context) {
        this(
                e4.b_2.b(context, b_2.q, false),
                u3.a_2.b(context, b_2.p, 0),
                u3.a_2.b(context, b_2.o, 0),
                u3.a_2.b(context, b_2.m, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public DarkModeHelper(
            boolean enabled,
            int backgroundColor,
            int tintColor,
            int targetColor,
            float density
    ) {
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.tintColor = tintColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    /**
     * Compute a lightness factor in [0f, 1f] from a logarithmic curve of the level over the density.
     */
    public float computeLightnessFactor(float userSetDarkLevel) {
        // A zero or negative level or density gives factor 0, which also skips the tint step in
        // adjustColor.
        if (density <= 0 || userSetDarkLevel <= 0) {
            return 0f;
        }
        float normalized = (float) Math.log1p(userSetDarkLevel / density);
        // For level 2 at density 2, log1p(1) is about 0.693, so (2 + 3.12) / 100 gives about
        // 0.051; the cap of 1 is only reached once the log value passes about 21.8.
        return Math.min((2f + 4.5f * normalized) / 100f, 1f);
    }

    public int adjustColor(int color, float userSetDarkLevel) {
        float lightnessFactor = computeLightnessFactor(userSetDarkLevel);
        int alpha = Color.alpha(color);
        // Ensure the blend operation isn't affected by the input alpha
        int adjusted = u3.a_2.h(f0.a_2.j(color, 255), backgroundColor, lightnessFactor);
        if (lightnessFactor > 0 && tintColor != 0) {
            adjusted = u3.a_2.g(adjusted, f0.a_2.j(tintColor, ALPHA_STEP));
        }
        return f0.a_2.j(adjusted, alpha);
    }

    public int adjustIfTarget(int color, float dimAmount) {
        // The color is returned unchanged when the helper is disabled or the color does not match
        // targetColor.
        if (enabled && matchesTargetColor(color)) {
            return adjustColor(color, dimAmount);
        }
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final boolean matchesTargetColor(int color) {
        return f0.a_2.j(color, 255) == targetColor;
    }
}
