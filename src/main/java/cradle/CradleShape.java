/*
 * Draws an edge as a straight line broken by a bubble-shaped cutout with a small tail arc on each
 * side, for a Material shape. The public fields, set through the constructor and setters, are read
 * on every getEdgePath call, which emits lineTo and addArc steps into the given ShapePath and ends
 * at endX. Progress scales the tail radius and tail offset, and blends the vertical offset toward
 * half the bubble span. At progress 0 the cutout is skipped whenever that span is non-zero.
 */
package cradle;

import com.google.android.material.shape.EdgeTreatment;
import shape.ShapePath;

public  class CradleShape extends EdgeTreatment implements Cloneable {

    public  float cornerRadius;

    public  float tailRadius;

    public  float cradleVerticalOffset;

    /**
     * The default -1 makes getEdgePath take the single-arc bubble route. Any other value selects
     * the route with two corner arcs and a straight top, unless twice the value is within 0.1 of
     * bubbleWidth.
     */
    public  float tailOffset = -1;

    public  float bubbleWidth;

    public  float horizontalOffset;

    public CradleShape(
            float cornerRadius, float tailRadius, float cradleVerticalOffset) {
        this.cornerRadius = cornerRadius;
        this.tailRadius = tailRadius;
        // Going through the setter means a negative offset is rejected at construction as well.
        setCradleVerticalOffset(cradleVerticalOffset);
        this.horizontalOffset = 0;
    }

    public float getCradleVerticalOffset() {
        return cradleVerticalOffset;
    }

    public float getTailOffset() {
        return tailOffset;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float getTailRadius() {
        return tailRadius;
    }

    public float getBubbleWidth() {
        return bubbleWidth;
    }

    public float getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setCradleVerticalOffset(float cradleVerticalOffset) {
        // Zero passes this check; only values below zero throw.
        if (cradleVerticalOffset < 0) {
            throw new IllegalArgumentException(
                    "cradleVerticalOffset must be positive.");
        }
        this.cradleVerticalOffset = cradleVerticalOffset;
    }

    public void setTailOffset(float tailOffset) {
        this.tailOffset = tailOffset;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setTailRadius(float tailRadius) {
        this.tailRadius = tailRadius;
    }

    public void setBubbleWidth(float bubbleWidth) {
        this.bubbleWidth = bubbleWidth;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    @Override
    public void getEdgePath(
            float endX, float startX, float progress, ShapePath outPath) {
        // A zero bubble width means there is no cutout, so the edge is one straight line to endX.
        if (bubbleWidth == 0) {
            outPath.lineTo(endX, 0);
            return;
        }
        // The progress is used to adjust the proportion of animated distance.
        float bubbleOffset = (bubbleWidth + cornerRadius * 2) / 2f;
        // bubbleOffset above is half of the bubble width plus both corner radii, so width 40 and
        // corner 10 give 30. The tail radius grows linearly from 0 at progress 0 to tailRadius at
        // 1.
        float animatedTailRadius = progress * tailRadius;
        float centerX = startX + horizontalOffset;
        // Blends from bubbleOffset at progress 0 to cradleVerticalOffset at 1. With bubbleOffset
        // 30, offset 6 and progress 0.5 this is 3 + 15 = 18.
        float cradleVertOffsetWithProgress =
                cradleVerticalOffset * progress
                        + (1 - progress) * bubbleOffset;
        // The ratio reaches 1 when the blended offset is at least bubbleOffset. Stopping here also
        // keeps the square root below non-negative for a non-negative tail radius, because offset
        // plus tail radius then stays under bubbleOffset plus tail radius.
        if (cradleVertOffsetWithProgress / bubbleOffset
                >= 1) {
            // Skip drawing cutout. No place for tail to animate into.
            // 没有地方让尾巴动画
            outPath.lineTo(endX, 0);
            return;
        }
        // tailOffset determines which path route should be used.
        float animatedTailOffest = tailOffset * progress;
        // isShort is 1 for the default tailOffset, or when twice tailOffset matches bubbleWidth
        // within 0.1. For example, bubbleWidth 40 with tailOffset 20 still selects the single-arc
        // route.
        int isShort = tailOffset == -1||Math.abs(tailOffset * 2 - bubbleWidth)<0.1f
                 ? 1 : 0;
        float CircleRight = 0F;
        // The two-corner route flattens the vertical offset to 0 and adds 1.75 degrees to
        // startAngle. This changes the start and sweep of both corner arcs.
        if(isShort == 0){
            CircleRight  = (1.75F);
            cradleVertOffsetWithProgress = 0;
        }
        // In the single-arc route the tail circle is centred at (x0, r) and the bubble circle at
        // (centerX, -offset), and their centres lie bubbleOffset + r apart, so the horizontal gap
        // follows from Pythagoras. With offset 18, radius 4 and bubbleOffset 30, y is 22 and x is
        // sqrt(34*34 - 22*22), about 25.9.
        float tailStartYOnCircle =
                cradleVertOffsetWithProgress + animatedTailRadius;

        // Calculates the starting position of tail for the arc location.
        // 计算尾部开始位置
        float tailStartXOnCircle =
                (float)
                        Math.sqrt(
                                (bubbleOffset + animatedTailRadius)
                                        * (bubbleOffset + animatedTailRadius)
                                        - tailStartYOnCircle * tailStartYOnCircle);
        float x0 = centerX - tailStartXOnCircle;
        float x1 = centerX + tailStartXOnCircle;
        // The sweep is the angle whose tangent is x over y; 25.9 over 22 gives about 49.7 degrees,
        // making startAngle about 40.3.
        float sweep =
                (float)
                        Math.toDegrees(
                                Math.atan(
                                        (tailStartXOnCircle / tailStartYOnCircle)));
        float startAngle = 90 - sweep  + CircleRight;
        // The edge runs straight to x0, the left tail centre's x, where the left tail arc begins.
        outPath.lineTo(x0, 0);
        // Left Side
        outPath.addArc(
                x0 - animatedTailRadius,
                0,
                x0 + animatedTailRadius,
                animatedTailRadius * 2,
                270,
                sweep);
        // Angle in the arc to start drawing bubble.
        float topLeftArcStart = 180 - startAngle ;
        // Angle should sweep to reach the right side
        float topLeftArcSweep = startAngle * 2 - 180;
        // For the example above, the bubble arc starts at 180 - 40.3 = 139.7 degrees and sweeps 2
        // * 40.3 - 180 = -99.4 degrees, on a circle of radius bubbleOffset raised by the vertical
        // offset.
        if (isShort != 0) {
            outPath.addArc(
                    centerX - bubbleOffset,
                    -bubbleOffset - cradleVertOffsetWithProgress,
                    centerX + bubbleOffset,
                    bubbleOffset - cradleVertOffsetWithProgress,
                    topLeftArcStart,
                    topLeftArcSweep);
        } else {
            // The box spans the full bubble width, and its height comes from cornerRadius plus the
            // animated tail offset.
            float left = centerX - bubbleOffset;
            float right = centerX + bubbleOffset;
            float top = -(animatedTailOffest + cornerRadius);
            float bottom = cornerRadius + animatedTailOffest;
            //左上角的圆
            outPath.addArc(
                    left,
                    top,
                    left + (cornerRadius + animatedTailOffest * 2),
                    bottom,
                    topLeftArcStart,
                    topLeftArcSweep / 2);
            // The straight top runs at the same y as bottom and joins the left corner arc to the
            // right one.
            outPath.lineTo(
                    right - (cornerRadius / 2 + animatedTailOffest),
                    cornerRadius + animatedTailOffest);
            //右上角的圆
            outPath.addArc(
                    right - (animatedTailOffest * 2 + cornerRadius),
                    top,
                    right,
                    bottom,
                    90,
                    startAngle - 90);
        }
        // Right Side
        outPath.addArc(
                x1 - animatedTailRadius,
                0,
                x1 + animatedTailRadius,
                animatedTailRadius * 2,
                270 - sweep,
                sweep);
        // The right tail starts at 270 - sweep and so ends at 270, mirroring the left tail before
        // the edge finishes straight to endX.
        outPath.lineTo(endX, 0);
    }



}
