/*
 * Blends two ARGB colours for property animations. Colour channels are interpolated after gamma
 * decoding, which gives brighter midtones than blending the stored 8-bit values directly, while
 * alpha is blended as stored.
 */
package app.animation;

import android.animation.TypeEvaluator;

/* Interpolates the colour channels in linear (gamma-decoded) space. */
public class GammaColorEvaluator implements TypeEvaluator<Integer> {
    public static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();
    /**
     * Exponent used to decode 0..1 channel values to linear; INV_GAMMA re-encodes them.
     */
    private static final double GAMMA = 2.2d;
    private static final double INV_GAMMA = 1.0d / GAMMA;

    public static GammaColorEvaluator getInstance() {
        return INSTANCE;
    }

    @Override // android.animation.TypeEvaluator
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int startInt = startValue.intValue();
        float startA = (startInt >> 24) & 255;
        float startR = (startInt >> 16) & 255;
        float startG = (startInt >> 8) & 255;
        float startB = startInt & 255;
        int endInt = endValue.intValue();
        float endA = (endInt >> 24) & 255;
        float endR = (endInt >> 16) & 255;
        float endG = (endInt >> 8) & 255;
        float endB = endInt & 255;
        float startRedLinear = (float) Math.pow(startR / 255.0f, GAMMA);
        float startGreenLinear = (float) Math.pow(startG / 255.0f, GAMMA);
        float startBlueLinear = (float) Math.pow(startB / 255.0f, GAMMA);
        // Each colour channel is decoded with GAMMA, blended by fraction, re-encoded with
        // INV_GAMMA, scaled to 255 and rounded. For example, red going from 0 to 255 at fraction
        // 0.5 gives linear 0.5, then 0.5^(1/2.2) ≈ 0.7297, and ×255 rounds to 186 rather than 128.
        // Alpha is blended linearly and shifted back to the top byte.
        return Integer.valueOf(Math.round(((startA / 255.0f) + (((endA / 255.0f) - (startA / 255.0f)) * fraction)) * 255.0f) << 24 | (Math.round(((float) Math.pow(startRedLinear + (((float) Math.pow(endR / 255.0f, GAMMA)) - startRedLinear) * fraction, INV_GAMMA)) * 255.0f) << 16) | (Math.round(((float) Math.pow(startGreenLinear + (((float) Math.pow(endG / 255.0f, GAMMA)) - startGreenLinear) * fraction, INV_GAMMA)) * 255.0f) << 8) | Math.round(((float) Math.pow(startBlueLinear + (((float) Math.pow(endB / 255.0f, GAMMA)) - startBlueLinear) * fraction, INV_GAMMA)) * 255.0f));
    }
}
