/*
 * Converts a damping ratio and a period in seconds into stiffness (2π/period)² and damping
 * 4π·ratio/period, then advances a velocity by one explicit spring step.
 */
package app.widget;

public class SpringSolver {
    public final double stiffness;
    public final double damping;

    public SpringSolver(float dampRatio, float period) {
        this.stiffness = Math.pow(Math.PI * 2 / period, 2);
        this.damping = dampRatio * Math.PI * 4 / period;
    }

    public double updateVelocity(double velocity, float deltaTime, double finalPos, double startPos) {
        return velocity * (1 - this.damping * deltaTime) + (float) (this.stiffness * (finalPos - startPos) * deltaTime);
    }

}
