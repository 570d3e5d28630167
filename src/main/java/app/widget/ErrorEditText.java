/*
 * Edit text that marks an error by setting its background drawable's level, clears it on the next
 * edit, tints its handles and cursor with a styled highlight color, and shares drags with its
 * parent. onMeasure and onScrollChanged refresh canScroll and scrollRange, and onTouchEvent uses
 * canScroll to keep the parent from intercepting while the text can scroll. Reaching either end
 * releases the parent and sets interceptTouch, so dispatchTouchEvent turns the rest of that
 * gesture into ACTION_CANCEL until the next ACTION_DOWN.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.i_2;

import app.res.ResourceIds;
import app.res.StyleIds;
import app.res.ThemeColors;

import miuix.animation.Folme;
import miuix.animation.IHoverStyle;

public class ErrorEditText extends i_2 {
    public boolean errorShown;
    public boolean canScroll;
    /**
     * Vertical scroll distance recorded by updateScrollState; negative when the text is shorter
     * than the content area.
     */
    public int scrollRange;
    public boolean interceptTouch = false;
    public int highlightColor;
    /**
     * Highlight color last applied to the handles; -1 forces the first tint.
     */
    public int lastTint = -1;

    public TextWatcher errorWatcher = new ErrorTextWatcher();


    public ErrorEditText(Context context) {
        this(context, null);
    }

    public ErrorEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet,android.R.attr.editTextStyle);
    }

    public ErrorEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, ResourceIds.attrIdsGroup23, defStyle, StyleIds.styleOne);
        // Falls back to ThemeColors.defaultColor when the style sets no color.
        this.highlightColor = typedArray.getColor(ResourceIds.flagZero, getResources().getColor(ThemeColors.defaultColor));
        typedArray.recycle();

        Drawable bgDrawable = this.getBackground();
        // The hover effect is attached only when a background exists and is not fully transparent.
        if (bgDrawable != null && bgDrawable.getOpacity() != PixelFormat.TRANSPARENT) {
            Folme.useAt(this).hover()
                    .setEffect(IHoverStyle.HoverEffect.NORMAL)
                    .handleHoverOf(this);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            interceptTouch = false;
        }
        if (interceptTouch) {
            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    public final boolean updateScrollState() {
        int scrollY = getScrollY();
        // Layout height minus the visible text area: a 500 px layout in a 300 px view with 20 px
        // top and bottom padding gives 240.
        int scrollHeight = getLayout().getHeight() - (getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
        scrollRange = scrollHeight;
        if (scrollHeight == 0) {
            return false;
        } else {
            // True if there is room to scroll either way: range 240 with scrollY 0 gives true via
            // 0 < 239, while a negative range with scrollY 0 gives false.
            return scrollY > 0 || scrollY < scrollHeight - 1;
        }
    }

    public final int getTranslucentHighlight() {
        // Keeps the highlight's RGB and takes alpha from the char literal '3', widened to 51.
        return Color.argb('3', Color.red(highlightColor), Color.green(highlightColor), Color.blue(highlightColor));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        canScroll = updateScrollState();
    }

    @Override
    public boolean onPreDraw() {
        boolean result = super.onPreDraw();
        // Reapplied on every pre-draw that finds a different highlight, so other setHighlightColor
        // calls are overridden.
        if (this.getHighlightColor() != getTranslucentHighlight()) {
            this.setHighlightColor(getTranslucentHighlight());
        }

        // Tint the selection handles and cursor once per highlight color
        if (lastTint == -1 || lastTint != highlightColor) {
            Drawable leftHandle = this.getTextSelectHandleLeft();
            Drawable rightHandle = this.getTextSelectHandleRight();
            Drawable centerHandle = this.getTextSelectHandle();
            Drawable cursor = this.getTextCursorDrawable();
            Drawable[] drawables = new Drawable[]{leftHandle, rightHandle, centerHandle, cursor};
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    // Only recorded when at least one drawable exists, so with all four null the
                    // block runs again on the next pre-draw.
                    lastTint = highlightColor;
                }
            }
            setTextSelectHandleLeft(leftHandle);
            setTextSelectHandleRight(rightHandle);
            setTextSelectHandle(centerHandle);
            setTextCursorDrawable(cursor);
        }
        return result;
    }

    @Override
    public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        canScroll = updateScrollState();
        // At the top (0) or bottom (scrollRange) the parent may intercept again, and
        // interceptTouch cancels this view's remaining events of the gesture.
        if (top == scrollRange || top == 0) {
            ViewParent viewParent = this.getParent();
            if (viewParent != null) {
                viewParent.requestDisallowInterceptTouchEvent(false);
            }
            interceptTouch = true;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        ViewParent parent = this.getParent();
        // While the text can scroll and no end was hit, the parent is asked not to intercept;
        // otherwise it is released.
        if (canScroll) {
            if (!interceptTouch && parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        } else if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }

        return result;
    }


    /**
     * An empty or null error sets background level 0, otherwise 404; errorShown makes sure the
     * watcher is added only once.
     */
    public void setMiuiStyleError(CharSequence error) {
        if (TextUtils.isEmpty(error)) {
            getBackground().setLevel(0);
        } else {
            getBackground().setLevel(404);
            if (!errorShown) {
                errorShown = true;
                addTextChangedListener(errorWatcher);
            }
        }

    }

    /**
     * Clears the error on the first edit after it was set and unregisters itself, so later edits
     * do nothing.
     */
    public class ErrorTextWatcher implements TextWatcher {
        public ErrorTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setMiuiStyleError((CharSequence) null);
            if (isErrorShown(ErrorEditText.this)) {
                ErrorEditText.setErrorShown(ErrorEditText.this, false);
                ErrorEditText.this.removeTextChangedListener(ErrorEditText.getErrorWatcher(ErrorEditText.this));
            }

        }
    }

    public static boolean isErrorShown(ErrorEditText editText) {
        return editText.errorShown;
    }

    public static boolean setErrorShown(ErrorEditText editText, boolean shown) {
        editText.errorShown = shown;
        return editText.errorShown;
    }

    public static TextWatcher getErrorWatcher(ErrorEditText editText) {
        return editText.errorWatcher;
    }
}
