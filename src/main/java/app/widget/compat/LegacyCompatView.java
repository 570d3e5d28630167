package app.widget.compat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Deprecated alias of {@link t3.a_2}.
 *
 * @deprecated Use {@link t3.a_2} instead
 */
@Deprecated
public class LegacyCompatView extends t3.a_2 {

    /**
     * Passes null attrs so both constructors share one path.
     */
    public LegacyCompatView(Context context) {
        this(context, null);
    }

    public LegacyCompatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
