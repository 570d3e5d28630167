/*
 * Draws a filled rounded-rectangle card and reports its padding and outline, taking its values
 * either from XML through inflate or from a CardState. The drawable's own fields are the working
 * copy and state is the shareable copy. inflate and the CardState constructor fill the fields,
 * apply them to paint, padding and updateShadow, then call syncToState so that getConstantState
 * hands out current values. CardState.newDrawable copies the state before building a drawable, so
 * drawables made from it do not share one state object.
 */
package com.miui.support.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ui.attrs.AttrIds;

public class CardDrawable extends CardStateDrawable {
	public final Paint paint;
	public final Rect padding;
	public int backgroundColor;
	public boolean outlineEnabled;
	public CardState state;
	public int paddingBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int cornerRadius;

	/**
	 * Leaves paint at its defaults and every value at zero until inflate runs.
	 */
	public CardDrawable() {
		paint = new Paint();
		padding = new Rect();
		outlineEnabled = true;
		state = new CardState();
	}

	/**
	 * Copies the given state, applies it to the fields and paint, then writes the fields back so
	 * state also holds the inherited base values.
	 */
	public CardDrawable(CardState cardState, Resources resources) {
		super(cardState, resources);
		paint = new Paint();
		padding = new Rect();
		outlineEnabled = true;
		state = new CardState(cardState);
		loadFromState(cardState);
		syncToState();
	}

	/**
	 * Rebuilds the inherited path from rect and radius on each call and fills it, then calls the
	 * superclass draw.
	 */
	public void draw(Canvas canvas) {
		if (isVisible()) {
			path.reset();
			path.addRoundRect(rect, radius, Path.Direction.CW);
			canvas.drawPath(path, paint);
		}
		super.draw(canvas);
	}

	/**
	 * Must run after any field change so that getConstantState, and copies made from it, see the
	 * new values.
	 */
	public final void syncToState() {
		state.color = backgroundColor;
		state.cornerRadius = cornerRadius;
		state.paddingLeft = paddingLeft;
		state.paddingTop = paddingTop;
		state.paddingRight = paddingRight;
		state.paddingBottom = paddingBottom;
		state.shadowType = shadowType;
		state.outlineEnabled = outlineEnabled;
		syncBaseToState();
	}

	/**
	 * Does not set the base values kept by the superclass; syncBaseToState only copies those
	 * outward.
	 */
	public final void loadFromState(CardState cardState) {
		paint.setStyle(Paint.Style.FILL);
		backgroundColor = cardState.color;
		paddingLeft = cardState.paddingLeft;
		paddingRight = cardState.paddingRight;
		paddingTop = cardState.paddingTop;
		paddingBottom = cardState.paddingBottom;
		cornerRadius = cardState.cornerRadius;
		shadowType = cardState.shadowType;
		outlineEnabled = cardState.outlineEnabled;
		padding.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
		paint.setColor(backgroundColor);
		updateShadow(cornerRadius, shadowType);
	}

	public ConstantState getConstantState() {
		return state;
	}

	/**
	 * 0 is PixelFormat.UNKNOWN.
	 */
	public int getOpacity() {
		return 0;
	}

	/**
	 * With the outline enabled, it follows the same path that draw fills, so it depends on draw
	 * having built that path.
	 */
	public void getOutline(Outline outline) {
		if (!outlineEnabled) super.getOutline(outline);
		else outline.setPath(path);
	}

	/**
	 * Always reports padding, even when all four sides are 0.
	 */
	public boolean getPadding(Rect rect) {
		rect.set(padding);
		return true;
	}

	public final void syncBaseToState() {
		state.baseColor = baseColor;
		state.baseShadow = baseShadow;
		state.elevation = elevation;
		state.elevationPressed = elevationPressed;
		state.elevationFocused = elevationFocused;
		state.alpha = alpha;
		state.pressedAlpha = pressedAlpha;
		state.focusedAlpha = focusedAlpha;
		state.disabledAlpha = disabledAlpha;
	}

	public void inflate(Resources resources, XmlPullParser xmlpullparser, AttributeSet attributeset, android.content.res.Resources.Theme theme) throws IOException, XmlPullParserException {
		super.inflate(resources, xmlpullparser, attributeset, theme);
		// Reads attributes through the theme when one is given, so theme references resolve;
		// otherwise it uses the resources alone.
		android.content.res.TypedArray typedarray = theme != null ? theme.obtainStyledAttributes(attributeset, AttrIds.cardAttrs, 0, 0) : resources.obtainAttributes(attributeset, AttrIds.cardAttrs);
		paint.setStyle(Paint.Style.FILL);
		// Defaults are opaque black, zero padding and radius, shadow type 0 and outline on. The
		// attribute indexes do not follow the padding order: bottom is indexTwo and radius is
		// indexOne.
		backgroundColor = typedarray.getColor(AttrIds.indexZero, 0xff000000);
		paddingLeft = typedarray.getDimensionPixelSize(AttrIds.indexThree, 0);
		paddingRight = typedarray.getDimensionPixelSize(AttrIds.indexFour, 0);
		paddingTop = typedarray.getDimensionPixelSize(AttrIds.indexFive, 0);
		paddingBottom = typedarray.getDimensionPixelSize(AttrIds.indexTwo, 0);
		cornerRadius = typedarray.getDimensionPixelSize(AttrIds.indexOne, 0);
		shadowType = typedarray.getInteger(AttrIds.indexSix, 0);
		outlineEnabled = typedarray.getBoolean(AttrIds.indexSeven, true);
		padding.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
		paint.setColor(backgroundColor);
		updateShadow(cornerRadius, shadowType);
		syncToState();
		// Recycled last, because the typed array must not be read afterwards.
		typedarray.recycle();
	}

	public static final class CardState extends BaseState {
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
		public int paddingTop;
		public int cornerRadius;
		public int shadowType;
		public boolean outlineEnabled;
		public int color;

		public int getChangingConfigurations() {
			return 0;
		}

		public Drawable newDrawable() {
			// Returns a drawable built from a copy of this state's values.
			return new CardDrawable(new CardState(this), null);
		}

		public Drawable newDrawable(Resources resources) {
			return new CardDrawable(new CardState(this), resources);
		}

		public CardState() {
			outlineEnabled = true;
		}

		/**
		 * outlineEnabled is first set to true and then overwritten by the source's value.
		 */
		public CardState(CardState cardState) {
			super(cardState);
			outlineEnabled = true;
			color = cardState.color;
			paddingLeft = cardState.paddingLeft;
			paddingRight = cardState.paddingRight;
			paddingTop = cardState.paddingTop;
			paddingBottom = cardState.paddingBottom;
			cornerRadius = cardState.cornerRadius;
			shadowType = cardState.shadowType;
			outlineEnabled = cardState.outlineEnabled;
		}
	}

}
