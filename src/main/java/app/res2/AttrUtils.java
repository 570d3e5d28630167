/*
 * Reads Android attribute values in two ways. Fallback getters try a primary TypedArray index and
 * use a fallback index when the primary is absent or null. Parser-gated getters read a styleable
 * index only when the XML element itself carries the named attribute in the Android namespace, and
 * otherwise return the given default.
 */
package app.res2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

/**
 * Attribute/resource lookups with a fallback attribute or default value.
 */
public class AttrUtils {

    /**
     * Returns one of the two attribute ids, not a resolved resource. The primary is chosen only
     * when the theme resolves it to a nonzero resource id, so a primary that resolves to a plain
     * value with no resource counts as missing.
     */
    public static int resolveThemeAttr(Context context, int primaryAttr, int fallbackAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(primaryAttr, value, true);
        return value.resourceId != 0 ? primaryAttr : fallbackAttr;
    }

    public static boolean getBooleanFallback(TypedArray a, int primaryRes, int fallbackRes, boolean def) {
        // The fallback read serves as the default of the primary read. For example, with the
        // primary absent, the fallback true and def false, the result is true; with the primary
        // present as false, the result is false.
        return a.getBoolean(primaryRes, a.getBoolean(fallbackRes, def));
    }

    public static Drawable getDrawableFallback(TypedArray a, int primaryRes, int fallbackRes) {
        Drawable d = a.getDrawable(primaryRes);
        return d != null ? d : a.getDrawable(fallbackRes);
    }

    public static int getIntFallback(TypedArray a, int primaryRes, int fallbackRes, int def) {
        return a.getInt(primaryRes, a.getInt(fallbackRes, def));
    }

    /**
     * A value that exists only through a theme or style still returns def, because the parser
     * check looks only at attributes written on the element.
     */
    public static boolean getBooleanAttr(TypedArray a, XmlPullParser parser, String attr, int styleable, boolean def) {
        if (!hasAndroidAttr(parser, attr)) {
            return def;
        }
        return a.getBoolean(styleable, def);
    }

    public static int getIntAttr(TypedArray a, XmlPullParser parser, String attr, int styleable, int def) {
        if (!hasAndroidAttr(parser, attr)) {
            return def;
        }
        return a.getInt(styleable, def);
    }

    public static int getResourceIdAttr(TypedArray a, XmlPullParser parser, String attr, int styleable, int def) {
        if (!hasAndroidAttr(parser, attr)) {
            return def;
        }
        return a.getResourceId(styleable, def);
    }

    /**
     * Returns null, with no default, when the element lacks the attribute.
     */
    public static String getStringAttr(TypedArray a, XmlPullParser parser, String attr, int styleable) {
        if (!hasAndroidAttr(parser, attr)) {
            return null;
        }
        return a.getString(styleable);
    }

    public static int getResourceIdFallback(TypedArray a, int primaryRes, int fallbackRes, int def) {
        return a.getResourceId(primaryRes, a.getResourceId(fallbackRes, def));
    }

    public static String getStringFallback(TypedArray a, int primaryRes, int fallbackRes) {
        String s = a.getString(primaryRes);
        return s != null ? s : a.getString(fallbackRes);
    }

    public static CharSequence getTextFallback(TypedArray a, int primaryRes, int fallbackRes) {
        CharSequence t = a.getText(primaryRes);
        return t != null ? t : a.getText(fallbackRes);
    }

    public static CharSequence[] getTextArrayFallback(TypedArray a, int primaryRes, int fallbackRes) {
        CharSequence[] t = a.getTextArray(primaryRes);
        return t != null ? t : a.getTextArray(fallbackRes);
    }

    public static boolean hasAndroidAttr(XmlPullParser parser, String attr) {
        // getAttributeValue returns null for an attribute absent in that namespace, so this test
        // is purely about presence.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", attr) != null;
    }
}
