/*
 * Animatable property that fades all direct children of a ViewGroup together. It stores the last
 * value set as a view tag so that reads return it, and it leaves the group's own alpha unchanged.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.xiaomi.fido.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    /**
     * Returns the value last stored by set, or 1 (fully opaque) when nothing has been set yet.
     */
    public Float get(ViewGroup viewGroup) {
        Float alpha = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
        if (alpha != null) {
            return alpha;
        }
        return Float.valueOf(1.0f);
    }

    public void set(ViewGroup viewGroup, Float value) {
        float floatValue = value.floatValue();
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, Float.valueOf(floatValue));
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setAlpha(floatValue);
        }
    }
}
