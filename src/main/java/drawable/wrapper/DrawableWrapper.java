/*
 * Wraps another Drawable and forwards drawing, sizing, padding, state, level, bounds, alpha,
 * filter, tint and hotspot calls to it, so a subclass can override only the calls it wants to
 * change. The wrapper registers itself as the inner drawable's callback in setDrawable, so the
 * inner drawable's invalidate and schedule requests are raised again on the wrapper and reach
 * whatever callback the wrapper has. setDrawable accepts null, but the forwarding methods
 * dereference the field directly, so a drawable must be set before the wrapper is drawn or
 * queried.
 */
package drawable.wrapper;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import ui.drawable.compat.DrawableCompat;

/**
 * 简化{@link Drawable}类型的包装类，用于装饰{@link Drawable}或在特定情况下更改其行为。默认情况下，此类包装的所有调用都委托给原始的Drawable实例。
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {

    /**
     * Replace this through setDrawable so the callback moves with it; assigning the field directly
     * leaves the old drawable still calling back into this wrapper.
     */
    public Drawable drawable;

    public DrawableWrapper(Drawable dr) {
        setDrawable(dr);
    }

    /**
     * 设置要包装的Drawable。
     *
     * @param drawable 要包装的Drawable或null以移除对Drawable的引用
     */
    public void setDrawable(Drawable drawable) {
        // Detach the previous drawable first so its later invalidations no longer redraw this
        // wrapper.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            // From here on, the inner drawable's invalidate, schedule and unschedule requests
            // arrive at the three Callback methods below.
            drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return drawable.getChangingConfigurations();
    }

    /**
     * 返回正在包装的Drawable当前值
     *
     * @see Drawable#getCurrent()
     */
    public Drawable getCurrent() {
        return drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    /**
     * @see Drawable#getState()
     */
    public int[] getState() {
        return drawable.getState();
    }

    /**
     * @see Drawable#getTransparentRegion()
     */
    public Region getTransparentRegion() {
        return drawable.getTransparentRegion();
    }

    /**
     * The wrapper holds a single inner drawable, so who is ignored and the request goes to the
     * wrapper's own callback.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(drawable);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    /**
     * @see Drawable#jumpToCurrentState()
     */
    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    /**
     * Drawable.setBounds calls this when the wrapper's bounds change, and passing the same rect
     * makes the inner drawable fill exactly the wrapper's area.
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    /**
     * The inner drawable's answer is returned so Drawable.setLevel knows whether a redraw is
     * needed.
     */
    @Override
    public boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(drawable, mirrored);
    }

    /**
     * @see Drawable#setChangingConfigurations(int)
     */
    public void setChangingConfigurations(int configs) {
        drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    /**
     * @see Drawable#setDither(boolean)
     */
    public void setDither(boolean dither) {
        drawable.setDither(dither);
    }

    /**
     * @see Drawable#setFilterBitmap(boolean)
     */
    public void setFilterBitmap(boolean filterBitmap) {
        drawable.setFilterBitmap(filterBitmap);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(drawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
    }

    /**
     * Because this overrides setState itself and getState also forwards, the wrapper keeps no
     * state array of its own; all state lives in the inner drawable.
     */
    @Override
    public boolean setState(int[] state) {
        return drawable.setState(state);
    }

    @Override
    public void setTint(int tint) {
        DrawableCompat.setTint(drawable, tint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(drawable, tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(drawable, tintMode);
    }

    /**
     * The result is true if either visibility changed; with || the inner call runs only when super
     * returns false.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || drawable.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
