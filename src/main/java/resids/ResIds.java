package resids;

import com.xiaomi.fido.R;

public final class ResIds {
    public static final int dialogTheme = R.style.Theme_Material3_DayNight_Dialog;
}
