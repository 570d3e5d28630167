/*
 * Records a shape outline as line and arc operations that can be replayed into an android Path,
 * and alongside them builds a list of shadow operations for drawing its shadow. lineTo and addArc
 * each append a path operation and a matching shadow operation. Through addOperation they first
 * insert a corner arc shadow when the direction turns by at most 180 degrees, using the end point
 * and end angle kept in the fields. reset and resetPath clear both lists for a new shape.
 * createShadow closes the shadow outline back to the start angle and returns one operation that
 * draws the shadow list as captured at that moment.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import shadow.ShadowRenderer;

import java.util.ArrayList;
import java.util.List;

public class ShapePath {

  public final List<PathOperation> operations = new ArrayList<>();
  public final List<ShadowOperation> shadowOperations = new ArrayList<>();
  public boolean empty;
  /**
   * The end point and angles change as operations are appended; endAngle is the angle the next
   * corner turns from, and startAngle is the angle createShadow turns back to.
   */
  @Deprecated public float startX;
  @Deprecated public float startY;
  @Deprecated public float endX;
  @Deprecated public float endY;
  @Deprecated public float endAngle;
  @Deprecated public float startAngle;

  public ShapePath() {
    reset(0, 0);
  }

  public ShapePath(float startX, float startY) {
    reset(startX, startY);
  }

  public boolean isEmpty() {
    return empty;
  }

  public float getStartX() {
    return startX;
  }

  public float getStartY() {
    return startY;
  }

  public float getEndX() {
    return endX;
  }

  public float getEndY() {
    return endY;
  }

  public final float getStartAngle() {
    return startAngle;
  }

  public final float getEndAngle() {
    return endAngle;
  }

  public final void setEndAngle(float endAngle) {
    this.endAngle = endAngle;
  }

  public final void setStartAngle(float startAngle) {
    this.startAngle = startAngle;
  }

  public final void setEndX(float endX) {
    this.endX = endX;
  }

  public final void setEndY(float endY) {
    this.endY = endY;
  }

  public final void setStartX(float startX) {
    this.startX = startX;
  }

  public final void setStartY(float startY) {
    this.startY = startY;
  }

  public void reset(float startX, float startY) {
    // Starts at 270 degrees with no sweep, so both angles are 270.
    resetPath(startX, startY, 270, 0);
  }

  public void resetPath(float startX, float startY, float startAngle, float sweepAngle) {
    setStartX(startX);
    setStartY(startY);
    // The end point begins at the start point because nothing has been drawn yet.
    setEndX(startX);
    setEndY(startY);
    setEndAngle(startAngle);

    // endAngle takes startAngle itself, while startAngle stores the angle after the sweep wrapped
    // by % 360; startAngle 270 with sweep 180 gives endAngle 270 and startAngle 90.
    setStartAngle((startAngle + sweepAngle) % 360);
    operations.clear();
    shadowOperations.clear();
    empty = false;
  }

  public void lineTo(float x, float y) {
    PathLineOperation operation = new PathLineOperation();
    PathLineOperation.setEndX(operation, x);
    PathLineOperation.setEndY(operation, y);
    operations.add(operation);
    // Built before setEndX and setEndY below, so the shadow segment starts at the previous end
    // point and ends at (x, y).
    ShadowLineOperation shadowOperation =
        new ShadowLineOperation(operation, getEndX(), getEndY());

    // The line's angle plus 270 is used as both the start and end angle, since a straight segment
    // keeps one direction; any corner arc turns from the previous end angle to it.
    addOperation(shadowOperation,
        shadowOperation.getAngle() + 270,
        shadowOperation.getAngle() + 270);

    setEndX(x);
    setEndY(y);
  }

  public void addArc(
      float left,
      float top,
      float right,
      float bottom,
      float startAngle,
      float sweepAngle) {
    PathArcOperation operation =
        new PathArcOperation(left, top, right, bottom);
    PathArcOperation.setStartAngleOf(operation, startAngle);
    PathArcOperation.setSweepAngleOf(operation, sweepAngle);

    operations.add(operation);
    ShadowArcOperation shadowOperation = new ShadowArcOperation(operation);

    float endAngle = startAngle + sweepAngle;
    // A negative sweep shifts both tracked angles by 180 degrees: start 0 with sweep -90 gives end
    // -90, and next angles 180 and 90.
    boolean drawClockwise = sweepAngle < 0;

    addOperation(
        shadowOperation,
        drawClockwise ? (startAngle + 180) % 360 : startAngle,
        drawClockwise ? (endAngle + 180) % 360 : endAngle);

    // Track the end point of the arc on its bounding ellipse.
    setEndX((left + right) * 0.5f + (right - left) / 2 * (float) Math.cos(Math.toRadians(endAngle)));
    setEndY( (top + bottom) * 0.5f + (bottom - top) / 2 * (float) Math.sin(Math.toRadians(endAngle)));
  }

  public final void addArcShadow(float nextStartAngle) {
    if (getEndAngle() == nextStartAngle) {
      // Do not add unnecessary arcs
      return;
    }

    // The turn is measured forward and wrapped into 0..359: end 270 and next 0 give 90, while end
    // 0 and next 270 give 270, which is skipped below.
    float sweepAngle = (nextStartAngle - getEndAngle() + 360) % 360;
    if (sweepAngle > 180) {
      // Do not render arcs which sweep more than 180 degrees
      return;
    }

    // The bounds form a zero-size rectangle at the current end point, so this arc is a corner at
    // that point turning through sweepAngle.
    PathArcOperation arc =
        new PathArcOperation(
            getEndX(),
            getEndY(),
            getEndX(),
            getEndY());
    PathArcOperation.setStartAngleOf(arc, getEndAngle());
    PathArcOperation.setSweepAngleOf(arc, sweepAngle);
    shadowOperations.add(new ShadowArcOperation(arc));
        // endAngle advances here only when a corner arc was added; the early returns leave it
        // unchanged.
        setEndAngle(nextStartAngle);
  }

  public final void addOperation(ShadowOperation operation, float nextStartAngle, float nextEndAngle) {
    // The corner arc goes in before the operation to keep shadows in outline order; endAngle is
    // then set to nextEndAngle even when no corner was added.
    addArcShadow(nextStartAngle);

    shadowOperations.add(operation);
    setEndAngle(nextEndAngle);
  }

  public void applyToPath(Matrix transform, Path path) {
    int size = operations.size();
    for (int i = 0; i < size; i++) {
      PathOperation operation = operations.get(i);
      operation.applyTo(transform, path);
    }
  }

  /** Creates a ShadowOperation based on the state of this ShapePath to be used for rendering. */
  public ShadowOperation createShadow(final Matrix transform) {
    // Add any final shadows which need been added and are missing.
    addArcShadow(getStartAngle());

    // A copy of transform taken now, so later changes to the caller's matrix don't affect drawing;
    // each captured shadow is drawn with it rather than with the transform passed to draw.
    final Matrix inverse = new Matrix(transform);
    // Copied so that operations appended later, or a reset, do not change the returned shadow.
    final List<ShadowOperation> shadowOperations = new ArrayList<>(this.shadowOperations);
    return new ShadowOperation() {
      @Override
      public void draw(Matrix transform, ShadowRenderer shadowRenderer, int shadowElevation, Canvas canvas) {
        for(ShadowOperation op : shadowOperations) {
          op.draw(inverse, shadowRenderer, shadowElevation, canvas);
        }
      }
    };
  }

  public static class PathArcOperation extends PathOperation {

    /**
     * One RectF shared by every arc operation and refilled on each applyTo call.
     */
    public static final RectF rect = new RectF();
    @Deprecated public float left;
    @Deprecated public float top;

    @Deprecated public float right;

    @Deprecated public float bottom;

    @Deprecated public float startAngle;
    @Deprecated public float sweepAngle;

    public PathArcOperation(float left, float top, float right, float bottom) {
      setLeft(left);
      setTop(top);
      setRight(right);
      setBottom(bottom);
    }

    public static float getLeft(PathArcOperation operation) {
      return operation.getLeft();
    }

    public static float getTop(PathArcOperation operation) {
      return operation.getTop();
    }

    public static float getRight(PathArcOperation operation) {
      return operation.getRight();
    }

    public static float getBottom(PathArcOperation operation) {
      return operation.getBottom();
    }

    public static void setStartAngleOf(PathArcOperation operation, float startAngle) {
      operation.setStartAngle(startAngle);
    }

    public static void setSweepAngleOf(PathArcOperation operation, float sweepAngle) {
      operation.setSweepAngle(sweepAngle);
    }

    public static float getStartAngle(PathArcOperation operation) {
      return operation.getStartAngle();
    }

    public static float getSweepAngle(PathArcOperation operation) {
      return operation.getSweepAngle();
    }

    @Override
    public void applyTo(Matrix transform, Path path) {
      // The per-operation matrix receives the inverse of transform. The path is mapped back, the
      // arc is added, and the path is mapped forward again, so the stored bounds are in
      // untransformed coordinates.
      Matrix inverse = this.matrix;
      transform.invert(inverse);
      path.transform(inverse);
      rect.set(getLeft(), getTop(), getRight(), getBottom());
      // forceMoveTo false joins the arc to the current point with a line instead of starting a new
      // contour.
      path.arcTo(rect, getStartAngle(), getSweepAngle(), false);
      path.transform(transform);
    }

    public final float getLeft() {
      return left;
    }

    public final float getTop() {
      return top;
    }

    public final float getRight() {
      return right;
    }

    public final float getBottom() {
      return bottom;
    }

    public final float getStartAngle() {
      return startAngle;
    }

    public final float getSweepAngle() {
      return sweepAngle;
    }

    public final void setLeft(float left) {
      this.left = left;
    }

    public final void setTop(float top) {
      this.top = top;
    }

    public final void setRight(float right) {
      this.right = right;
    }

    public final void setBottom(float bottom) {
      this.bottom = bottom;
    }

    public final void setStartAngle(float startAngle) {
      this.startAngle = startAngle;
    }

    public final void setSweepAngle(float sweepAngle) {
      this.sweepAngle = sweepAngle;
    }
  }

  public static class PathLineOperation extends PathOperation {

    public float endX;
    public float endY;

    @Override
    public void applyTo(Matrix transform, Path path) {
      // Same inverse, add, reapply sequence as the arc, so endX and endY are in untransformed
      // coordinates.
      Matrix inverse = this.matrix;
      transform.invert(inverse);
      path.transform(inverse);
      path.lineTo(endX, endY);
      path.transform(transform);
    }

    public static float getEndX(PathLineOperation operation) {
      return operation.endX;
    }

    public static float setEndX(PathLineOperation operation, float endX) {
      return operation.endX = endX;
    }

    public static float getEndY(PathLineOperation operation) {
      return operation.endY;
    }

    public static float setEndY(PathLineOperation operation, float endY) {
      return operation.endY = endY;
    }
  }

  public static class ShadowLineOperation extends ShadowOperation {

    public final PathLineOperation operation;
    public final float startX;
    public final float startY;

    public ShadowLineOperation(
        PathLineOperation operation, float startX, float startY) {
      this.operation = operation;
      this.startX = startX;
      this.startY = startY;
    }

    @Override
    public void draw(Matrix transform, ShadowRenderer shadowRenderer, int shadowElevation, Canvas canvas) {
      // Draws the segment as a horizontal rectangle of its length, moved to the start point and
      // rotated by its angle; from (0,0) to (3,4) the length is 5 and the angle is about 53.13
      // degrees.
      float deltaX = PathLineOperation.getEndX(operation) - startX;
      float deltaY = PathLineOperation.getEndY(operation) - startY;
      float length = (float) Math.hypot(deltaX, deltaY);

      RectF rect = new RectF(0, 0, length, 0);
      Matrix transform2 = new Matrix(transform);
      transform2.preTranslate(startX, startY);
      transform2.preRotate(getAngle());
      shadowRenderer.drawLine(canvas, transform2, rect, shadowElevation);
    }

    /**
     * atan of the slope gives angles between -90 and 90 degrees; for a vertical segment the float
     * division by zero gives plus or minus infinity, so the angle is plus or minus 90.
     */
    public float getAngle() {
      return (float)
         Math.toDegrees(
              Math.atan(
                  (PathLineOperation.getEndY(operation) - startY)
                      / (PathLineOperation.getEndX(operation) - startX)));
    }
  }

  public static abstract class PathOperation {
    public final Matrix matrix = new Matrix();

    public abstract void applyTo(Matrix transform, Path path);
  }

  public static abstract class ShadowOperation {
    public static final Matrix IDENTITY_MATRIX = new Matrix();

    /**
     * Draws with the identity matrix, so the operation's coordinates are used as they are.
     */
    public final void drawWith(ShadowRenderer shadowRenderer, int shadowElevation, Canvas canvas) {
      draw(IDENTITY_MATRIX, shadowRenderer, shadowElevation, canvas);
    }

    public abstract void draw(Matrix transform, ShadowRenderer shadowRenderer, int shadowElevation, Canvas canvas);
  }

  public static class ShadowArcOperation extends ShadowOperation {
    public final PathArcOperation operation;

    public ShadowArcOperation(PathArcOperation operation) {
      this.operation = operation;
    }

    @Override
    public void draw(Matrix transform, ShadowRenderer shadowRenderer, int shadowElevation, Canvas canvas) {
      float startAngle = PathArcOperation.getStartAngle(operation);
      float sweepAngle = PathArcOperation.getSweepAngle(operation);
      // Uses the arc's own bounds and angles; corner arcs from addArcShadow have zero-size bounds.
      shadowRenderer.drawArc(
          canvas,
          transform,
          new RectF(
              PathArcOperation.getLeft(operation),
              PathArcOperation.getTop(operation),
              PathArcOperation.getRight(operation),
              PathArcOperation.getBottom(operation)),
          shadowElevation,
          startAngle,
          sweepAngle);
    }
  }
}
