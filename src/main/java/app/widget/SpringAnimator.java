/*
 * Animates one of two coordinates toward its target with a damped spring, one step per advance
 * call. start sets both positions and targets, picks the axis with the larger distance and creates
 * a SpringSolver; each advance steps only that axis's velocity and position. advance returns true
 * while running, including the final call that snaps both values to their targets, and false once
 * stopped.
 */
package app.widget;

import android.view.animation.AnimationUtils;

public class SpringAnimator {
    public boolean stopped = true;
    public double startValue;
    public double velocity;
    public double position1;
    public double target1;
    public double position2;
    public double target2;
    public SpringSolver solver;
    public double value1;
    public double value2;
    public int axis;
    public long lastFrameTime;
    public boolean reachedTarget;
    public long frameTime;

    public SpringAnimator() {
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public final void stop() {
        this.stopped = true;
    }

    /**
     * Retargets axis 1 only and restarts the run, keeping current position, velocity, axis and
     * solver; without a prior start, advance still returns false since solver is null.
     */
    public void animateTo(int target) {
        this.target1 = (double) target;
        this.reachedTarget = false;
        this.stopped = false;
    }

    public void start(float pos1, float target1, float pos2, float target2, float velocity) {
        this.stopped = false;
        this.reachedTarget = false;
        this.position1 = pos1;
        this.target1 = target1;
        this.startValue = pos2;
        this.position2 = this.startValue;
        // value2 starts at the truncated start position; value1 is not set here.
        this.value2 = (double) ((int) this.position2);
        this.target2 = target2;
        this.velocity = velocity;
        this.solver = Math.abs(velocity) > 5000.0 ? new SpringSolver(0.9F, 0.35F) : new SpringSolver(0.9F, 0.35F);
        // Animate along the axis with the larger distance to travel
        double delta1 = Math.abs(target1 - pos1);
        double delta2 = Math.abs(target2 - pos2);
        this.axis = (delta2 > delta1) ? 2 : 1;

        this.lastFrameTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public boolean advance() {
        if (!this.isStopped() && this.solver != null) {
            if (this.reachedTarget) {
                this.stop();
                this.value2 = this.target2;
                this.value1 = this.target1;
                return true;
            } else {
                this.frameTime = AnimationUtils.currentAnimationTimeMillis();
                // Elapsed seconds are capped at 0.016 and a zero gap is treated as 0.016, so a
                // long pause never produces a large step.
                float time = Math.min((float) (this.frameTime - this.lastFrameTime) / 1000.0F, 0.016F);
                if (time == 0.0F) {
                    time = 0.016F;
                }

                this.lastFrameTime = this.frameTime;
                double newVel;
                if (this.axis == 2) {
                    // Velocity is updated first and the new velocity moves the position: from
                    // position 0 toward target 100 at rest, with this solver and 0.016 s, velocity
                    // becomes about 516 and value about 8.25.
                    newVel = this.solver.updateVelocity(this.velocity, time, this.target2, this.position2);
                    this.value2 = this.position2 + (double) time * newVel;
                    this.velocity = newVel;
                    // Within 1 unit the position is not advanced; the next advance stops and snaps
                    // both values to their targets.
                    if (this.isNear(this.value2, this.target2)) {
                        this.reachedTarget = true;
                    } else {
                        this.position2 = this.value2;
                    }
                } else {
                    newVel = this.solver.updateVelocity(this.velocity, time, this.target1, this.position1);
                    this.value1 = this.position1 + (double) time * newVel;
                    this.velocity = newVel;
                    if (this.isNear(this.value1, this.target1)) {
                        this.reachedTarget = true;
                    } else {
                        this.position1 = this.value1;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public boolean isNear(double pos, double target) {
        return Math.abs(pos - target) < 1.0;
    }

    public final int getValue1() {
        return (int) this.value1;
    }

    public final int getValue2() {
        return (int) this.value2;
    }

    public final int getTarget1() {
        return (int) this.target1;
    }
    public final int getPosition1() {
        return (int) this.position1;
    }
}
