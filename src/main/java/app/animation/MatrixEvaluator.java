/*
 * Animates between two Matrix values by blending each of the nine entries linearly.
 */
package app.animation;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    public final float[] endValues = new float[9];
    public final Matrix tempMatrix = new Matrix();
    public final float[] startValues = new float[9];

    @Override // android.animation.TypeEvaluator
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(this.startValues);
        endValue.getValues(this.endValues);
        for (int i = 0; i < 9; i++) {
            // endValues is overwritten in place with the blended entries, so no extra array is
            // needed.
            float[] values = this.endValues;
            values[i] = this.startValues[i] + ((values[i] - this.startValues[i]) * fraction);
        }
        this.tempMatrix.setValues(this.endValues);
        // The same tempMatrix is returned on every call, so a caller that keeps it past the next
        // evaluate must copy it.
        return this.tempMatrix;
    }
}
