package app.widget.compat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Deprecated alias of {@link s3.b_2}.
 *
 * @deprecated Use {@link s3.b_2} instead
 */
@Deprecated
public class LegacyCompatGroup extends s3.b_2 {

    /**
     * Passes null attrs so both constructors share one path.
     */
    public LegacyCompatGroup(Context context) {
        this(context, null);
    }

    public LegacyCompatGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
