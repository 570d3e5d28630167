/*
 * Checked text view that can take its check mark drawable from a style attribute and picks a hover
 * treatment when attached. Outside a ListView or a parent whose class name contains "RecyclerView"
 * it gets a Folme hover effect; inside one, only non-clickable views get hover handling.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import app.res.ResourceIds;

import miuix.animation.Folme;
import miuix.animation.IHoverStyle;

public class HoverCheckedTextView extends AppCompatCheckedTextView {
    public HoverCheckedTextView(Context context) {
        this(context, null);
    }

    public HoverCheckedTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public HoverCheckedTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, ResourceIds.attrIdsGroup19, defStyle, 0);
        // A resource id of 0 means the attribute is unset, so the default check mark is kept.
        int checkDrawable = typedArray.getResourceId(ResourceIds.flagOne, 0);
        if (checkDrawable != 0) {
            setCheckMarkDrawable(checkDrawable);
        }
        typedArray.recycle();

    }

    /**
     * Mirrors hover enter and exit into the hovered state and returns false so the event is not
     * consumed.
     */
    public static boolean handleHover(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            view.setHovered(true);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            view.setHovered(false);
        }
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View parent = (View) this.getParent();
        boolean isListView = parent instanceof ListView;
        // RecyclerView is detected by simple class name, so any parent class whose name contains
        // that text counts.
        boolean maybeRecyclerView = (parent != null) &&
                parent.getClass().getSimpleName().contains("RecyclerView");
        if (!isListView && !maybeRecyclerView) {
            Folme.useAt(this).hover()
                    .setEffect(IHoverStyle.HoverEffect.NORMAL)
                    .handleHoverOf(this);
        } else if (!isClickable()) {
            // Inside a list, a foreground drawable only needs the hovered state toggled
            if (getForeground() != null) {
                setOnHoverListener(HoverCheckedTextView::handleHover);
            } else {
                // Without a foreground, the Folme hover effect is used as outside lists.
                Folme.useAt(this).hover()
                        .setEffect(IHoverStyle.HoverEffect.NORMAL)
                        .handleHoverOf(this);
            }
        }
    }
}
