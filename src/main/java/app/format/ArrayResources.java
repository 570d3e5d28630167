/*
 * Supplies locale-dependent string arrays for date, time and number formatting, each read from
 * Android Resources by an id in ArrayResourceIds. Callers get an instance through getInstance,
 * which builds a static SingletonFactory on first use and asks it for the object tied to the given
 * Context. The factory's create hook constructs a new instance, and its update hook points an
 * existing instance's resources at the newer Context.
 */
package app.format;

import android.content.Context;
import android.content.res.Resources;

import util.SingletonFactory;
import res.ArrayResourceIds;

import java.util.Locale;

public class ArrayResources {
    /**
     * Replaced by updateResources, so the array getters read from whichever Context was passed
     * most recently to the constructor or to updateResources.
     */
    public Resources resources;

    public ArrayResources(Context context) {
        resources = context.getResources();
    }

    /**
     * Created lazily by the first getInstance call and kept in this static field for all later
     * calls.
     */
    public static SingletonFactory<ArrayResources> factory;
    public static ArrayResources getInstance(Context context) {
        if(factory==null) {
            // Both hooks cast their argument to Context, so they rely on factory.get handing
            // through the Context given to getInstance.
            factory = new SingletonFactory<ArrayResources>() {
                @Override
                public ArrayResources create(Object arg) {
                    return new ArrayResources((Context)arg);
                }
                // Reuses an existing instance instead of building a new one: the base update runs
                // first, then the resources are re-read from the newer Context.
                @Override
                public void update(ArrayResources r, Object arg) {
                    super.update(r, arg);
                    r.updateResources((Context)arg);
                }
            };
        }
        return factory.get(context);
    }
    public final void updateResources(Context context) {
        resources = context.getResources();
    }

    /**
     * Each array getter queries Resources on every call, so results follow the current resources;
     * Resources throws NotFoundException if an id has no array.
     */
    public String[] getMonths() {
        return resources.getStringArray(ArrayResourceIds.MONTHS);
    }

    public String[] getShortMonths() {
        return resources.getStringArray(ArrayResourceIds.SHORT_MONTHS);
    }

    public String[] getWeekdays() {
        return resources.getStringArray(ArrayResourceIds.WEEKDAYS);
    }

    public String[] getShortWeekdays() {
        return resources.getStringArray(ArrayResourceIds.SHORT_WEEKDAYS);
    }

    public String[] getAmPmStrings() {
        return resources.getStringArray(ArrayResourceIds.AM_PM_STRINGS);
    }
    public String[] getEras() {
        return resources.getStringArray(ArrayResourceIds.ERAS);
    }

    public String[] getNarrowMonths() {
        return resources.getStringArray(ArrayResourceIds.NARROW_MONTHS);
    }

    public String[] getNarrowWeekdays() {
        return resources.getStringArray(ArrayResourceIds.NARROW_WEEKDAYS);
    }
    public String[] getQuarters() {
        return resources.getStringArray(ArrayResourceIds.QUARTERS);
    }

    public String[] getShortQuarters() {
        return resources.getStringArray(ArrayResourceIds.SHORT_QUARTERS);
    }
    /**
     * Taken from the process-wide default locale rather than from resources, so it need not match
     * the language of the returned arrays.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String[] getDayPeriods() {
        return resources.getStringArray(ArrayResourceIds.DAY_PERIODS);
    }

    public String[] getRelativeDayNames() {
        return resources.getStringArray(ArrayResourceIds.RELATIVE_DAY_NAMES);
    }

    public String[] getDateFormatPatterns() {
        return resources.getStringArray(ArrayResourceIds.DATE_FORMAT_PATTERNS);
    }

    public String[] getTimeFormatPatterns() {
        return resources.getStringArray(ArrayResourceIds.TIME_FORMAT_PATTERNS);
    }
    public String[] getDateTimePatterns() {
        return resources.getStringArray(ArrayResourceIds.DATE_TIME_PATTERNS);
    }
    public String[] getNumberPatterns() {
        return resources.getStringArray(ArrayResourceIds.NUMBER_PATTERNS);
    }

    public String[] getTimeZoneIds() { return resources.getStringArray(ArrayResourceIds.TIME_ZONE_IDS); }

}
