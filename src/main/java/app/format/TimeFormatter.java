/*
 * Turns a millisecond time and an int of flag bits into a localized date/time string.
 * appendDateTime resolves the flags to a top-level pattern with getDateResId. It then replaces
 * each 'W', 'D' and 'T' in that pattern with the weekday, date and time patterns chosen by
 * getWeekdayResId, getFormatResId and getTimeResId. The expanded pattern goes to a pooled
 * ChannelSettings, set to the given zone and time, which writes the output into the caller's
 * builder. formatDateTime wraps this with a pooled StringBuilder and returns a String; the scratch
 * builder and the ChannelSettings are taken from their pools at the start of each call and given
 * back at the end.
 */
package app.format;

import android.content.Context;
import android.text.format.DateFormat;

import util.ObjectPool;
import res.DateResourceIds;

import java.util.TimeZone;

public class TimeFormatter {
    /**
     * Shared by every call to appendDateTime; the factory supplies new ChannelSettings instances
     * for the pool.
     */
    public static final ObjectPool.SynchronizedPool<ChannelSettings> formatterPool = ObjectPool.createPool(new ObjectPool.PoolFactory<ChannelSettings>() {
        @Override public ChannelSettings create() {
            return new ChannelSettings();
        }
    }, 1);

    /**
     * Passes a null zone to appendDateTime. The String is taken before the builder goes back to
     * the pool, so later reuse of that builder cannot change the returned result.
     */
    public static String formatDateTime(Context context, long time, int flags) {
        StringBuilder builder = ObjectPool.getStringBuilderPool().acquire();
        String result = appendDateTime(context, builder, time, flags, null).toString();
        ObjectPool.getStringBuilderPool().release(builder);
        return result;
    }

    /**
     * Picks the date pattern by style and fields: 0x8000 selects FULL, otherwise 0x1000 selects
     * ABBREV, otherwise LONG, and 0x8000 wins if both are set. Within a style, 0x200, 0x100 and
     * 0x80 select year, month and day. Year without month selects the year-only pattern whatever
     * 0x80 says, and ABBREV and LONG share DATE_YEAR and DATE_DAY. For example, 0x1380 gives
     * DATE_ABBREV_YEAR_MONTH_DAY and 0x8300 gives DATE_FULL_YEAR_MONTH.
     */
    public static int getFormatResId(int flags) {
        int resourceId;
        if ((flags & 0x8000) == 0x8000) {
            if ((flags & 0x200) == 0x200) {
                if ((flags & 0x100) == 0x100) {
                    if ((flags & 0x80) == 0x80) {
                        resourceId = DateResourceIds.DATE_FULL_YEAR_MONTH_DAY;
                    } else {
                        resourceId = DateResourceIds.DATE_FULL_YEAR_MONTH;
                    }
                } else {
                    resourceId = DateResourceIds.DATE_FULL_YEAR;
                }
            } else if ((flags & 0x100) == 0x100) {
                if ((flags & 0x80) == 0x80) {
                    resourceId = DateResourceIds.DATE_FULL_MONTH_DAY;
                } else {
                    resourceId = DateResourceIds.DATE_FULL_MONTH;
                }
            } else if ((flags & 0x80) == 0x80) {
                resourceId = DateResourceIds.DATE_FULL_DAY;
            } else {
                // Reached when none of 0x200, 0x100 or 0x80 is set; the other two styles end the
                // same way.
                throw new IllegalArgumentException("no any time date");
            }
        } else if ((flags & 0x1000) == 0x1000) {
            if ((flags & 0x200) == 0x200) {
                if ((flags & 0x100) == 0x100) {
                    if ((flags & 0x80) == 0x80) {
                        resourceId = DateResourceIds.DATE_ABBREV_YEAR_MONTH_DAY;
                    } else {
                        resourceId = DateResourceIds.DATE_ABBREV_YEAR_MONTH;
                    }
                } else {
                    resourceId = DateResourceIds.DATE_YEAR;
                }
            } else if ((flags & 0x100) == 0x100) {
                if ((flags & 0x80) == 0x80) {
                    resourceId = DateResourceIds.DATE_ABBREV_MONTH_DAY;
                } else {
                    resourceId = DateResourceIds.DATE_ABBREV_MONTH;
                }
            } else if ((flags & 0x80) == 0x80) {
                resourceId = DateResourceIds.DATE_DAY;
            } else {
                throw new IllegalArgumentException("no any time date");
            }
        } else {
            if ((flags & 0x200) == 0x200) {
                if ((flags & 0x100) == 0x100) {
                    if ((flags & 0x80) == 0x80) {
                        resourceId = DateResourceIds.DATE_LONG_YEAR_MONTH_DAY;
                    } else {
                        resourceId = DateResourceIds.DATE_LONG_YEAR_MONTH;
                    }
                } else {
                    resourceId = DateResourceIds.DATE_YEAR;
                }
            } else if ((flags & 0x100) == 0x100) {
                if ((flags & 0x80) == 0x80) {
                    resourceId = DateResourceIds.DATE_LONG_MONTH_DAY;
                } else {
                    resourceId = DateResourceIds.DATE_LONG_MONTH;
                }
            } else if ((flags & 0x80) == 0x80) {
                resourceId = DateResourceIds.DATE_DAY;
            } else {
                throw new IllegalArgumentException("no any time date");
            }
        }
        return resourceId;
    }

    /**
     * Chooses the outer pattern from four tests: 0x400 picks the ALT set, any bit of 0x380 asks
     * for a date, any bit of 0xf asks for a time, and 0x800 adds the weekday. Every combination
     * maps to a resource, so this method never throws. For example, 0xB88 (0x800, 0x380 and 0x8)
     * gives PATTERN_WEEKDAY_DATE_TIME, and 0 gives PATTERN_NONE.
     */
    public static int getDateResId(int flags) {
        int resourceId;
        if ((flags & 0x400) == 0x400) {
            if ((flags & 0x380) != 0) {
                if ((flags & 0xf) != 0) {
                    if ((flags & 0x800) == 0x800) {
                        resourceId = DateResourceIds.PATTERN_ALT_WEEKDAY_DATE_TIME;
                    } else {
                        resourceId = DateResourceIds.PATTERN_ALT_DATE_TIME;
                    }
                } else if ((flags & 0x800) == 0x800) {
                    resourceId = DateResourceIds.PATTERN_ALT_WEEKDAY_DATE;
                } else {
                    resourceId = DateResourceIds.PATTERN_ALT_DATE;
                }
            } else {
                if ((flags & 0xf) != 0) {
                    if ((flags & 0x800) == 0x800) {
                        resourceId = DateResourceIds.PATTERN_ALT_WEEKDAY_TIME;
                    } else {
                        resourceId = DateResourceIds.PATTERN_ALT_TIME;
                    }
                } else if ((flags & 0x800) == 0x800) {
                    resourceId = DateResourceIds.PATTERN_ALT_WEEKDAY;
                } else {
                    resourceId = DateResourceIds.PATTERN_ALT_NONE;
                }
            }
        } else if ((flags & 0x380) != 0) {
            if ((flags & 0xf) != 0) {
                if ((flags & 0x800) == 0x800) {
                    resourceId = DateResourceIds.PATTERN_WEEKDAY_DATE_TIME;
                } else {
                    resourceId = DateResourceIds.PATTERN_DATE_TIME;
                }
            } else if ((flags & 0x800) == 0x800) {
                resourceId = DateResourceIds.PATTERN_WEEKDAY_DATE;
            } else {
                resourceId = DateResourceIds.PATTERN_DATE;
            }
        } else {
            if ((flags & 0xf) != 0) {
                if ((flags & 0x800) == 0x800) {
                    resourceId = DateResourceIds.PATTERN_WEEKDAY_TIME;
                } else {
                    resourceId = DateResourceIds.PATTERN_TIME;
                }
            } else if ((flags & 0x800) == 0x800) {
                resourceId = DateResourceIds.PATTERN_WEEKDAY;
            } else {
                resourceId = DateResourceIds.PATTERN_NONE;
            }
        }
        return resourceId;
    }

    /**
     * Returns the time pattern for the flag bits, where 0x8, 0x4, 0x2 and 0x1 select the HOUR,
     * MINUTE, SECOND and MILLIS patterns. Field values are read from calendar when 0x4000 is set,
     * so calendar must already hold the time being formatted.
     */
    public static int getTimeResId(ChannelSettings calendar, int flags) {
        // With 0x4000 set, trailing time fields whose value is zero are left out
        if ((flags & 0x4000) == 0x4000
                && ((flags & 0x1) != 0x1 || calendar.get(22) == 0)
                && (flags & 0xe) != 0) {
            // Trimming goes from the smallest field upward and stops at the first field that is
            // kept. Each step also requires a larger bit to remain, so the pattern never loses
            // every field. For example, 0x400F with calendar.get(22) and get(21) both 0 and
            // get(20) nonzero clears 0x1 and 0x2, leaving TIME_24H_HOUR_MINUTE.
            flags &= ~0x1;
            if (((flags & 0x2) != 0x2 || calendar.get(21) == 0) && (flags & 0xc) != 0) {
                flags &= ~0x2;
                // Unlike the first two steps, this one needs the hour bit itself, not just any
                // larger bit, before it drops the minute bit.
                if (calendar.get(20) == 0 && (flags & 0x8) != 0) {
                    flags &= ~0x4;
                }
            }
        }
        int resourceId;
        // With the hour bit set, 0x10 picks the 12-hour patterns and 0x40 adds the AM/PM marker;
        // otherwise the 24-hour patterns are used, including when neither 0x10 nor 0x20 is set.
        // Smaller fields count only while the chain of bits is unbroken, so 0x8|0x2 gives
        // TIME_24H_HOUR and the second bit is ignored.
        if ((flags & 0x8) == 0x8) {
            if ((flags & 0x10) == 0x10) {
                if ((flags & 0x40) == 0x40) {
                    if ((flags & 0x4) == 0x4) {
                        if ((flags & 0x2) == 0x2) {
                            if ((flags & 0x1) == 0x1) {
                                resourceId = DateResourceIds.TIME_12H_AMPM_HOUR_MINUTE_SECOND_MILLIS;
                            } else {
                                resourceId = DateResourceIds.TIME_12H_AMPM_HOUR_MINUTE_SECOND;
                            }
                        } else {
                            resourceId = DateResourceIds.TIME_12H_AMPM_HOUR_MINUTE;
                        }
                    } else {
                        resourceId = DateResourceIds.TIME_12H_AMPM_HOUR;
                    }
                } else {
                    if ((flags & 0x4) == 0x4) {
                        if ((flags & 0x2) == 0x2) {
                            if ((flags & 0x1) == 0x1) {
                                resourceId = DateResourceIds.TIME_12H_HOUR_MINUTE_SECOND_MILLIS;
                            } else {
                                resourceId = DateResourceIds.TIME_12H_HOUR_MINUTE_SECOND;
                            }
                        } else {
                            resourceId = DateResourceIds.TIME_12H_HOUR_MINUTE;
                        }
                    } else {
                        resourceId = DateResourceIds.TIME_12H_HOUR;
                    }
                }
            } else {
                if ((flags & 0x4) == 0x4) {
                    if ((flags & 0x2) == 0x2) {
                        if ((flags & 0x1) == 0x1) {
                            resourceId = DateResourceIds.TIME_24H_HOUR_MINUTE_SECOND_MILLIS;
                        } else {
                            resourceId = DateResourceIds.TIME_24H_HOUR_MINUTE_SECOND;
                        }
                    } else {
                        resourceId = DateResourceIds.TIME_24H_HOUR_MINUTE;
                    }
                } else {
                    resourceId = DateResourceIds.TIME_24H_HOUR;
                }
            }
        } else if ((flags & 0x4) == 0x4) {
            if ((flags & 0x2) == 0x2) {
                if ((flags & 0x1) == 0x1) {
                    resourceId = DateResourceIds.TIME_MINUTE_SECOND_MILLIS;
                } else {
                    resourceId = DateResourceIds.TIME_MINUTE_SECOND;
                }
            } else {
                resourceId = DateResourceIds.TIME_MINUTE;
            }
        } else if ((flags & 0x2) == 0x2) {
            if ((flags & 0x1) == 0x1) {
                resourceId = DateResourceIds.TIME_SECOND_MILLIS;
            } else {
                resourceId = DateResourceIds.TIME_SECOND;
            }
        } else if ((flags & 0x1) == 0x1) {
            resourceId = DateResourceIds.TIME_MILLIS;
        } else {
            // Reached only when none of 0x8, 0x4, 0x2 or 0x1 was set by the caller, because
            // trimming always leaves a larger bit in place.
            throw new IllegalArgumentException("no any time date");
        }
        return resourceId;
    }

    /**
     * Bit 0x2000 selects the long weekday pattern; otherwise the short one is used.
     */
    public static int getWeekdayResId(int flags) {
        return ((flags & 0x2000) == 0x2000
                ? DateResourceIds.WEEKDAY_LONG : DateResourceIds.WEEKDAY_SHORT);
    }

    /**
     * Formats time into b and returns b for chaining. flags is a local copy, so the hour-style bit
     * added below affects only this call. IllegalArgumentException from getFormatResId or
     * getTimeResId reaches the caller when the pattern contains 'D' or 'T' but the matching flag
     * bits are all clear.
     */
    public static StringBuilder appendDateTime(Context context, StringBuilder b, long time, int flags, TimeZone zone) {
        // Neither 12- nor 24-hour requested: follow the system setting
        if ((flags & 0x10) == 0 && (flags & 0x20) == 0)
            flags |= DateFormat.is24HourFormat(context) ? 0x20
                    : 0x10;
        String formatString = context.getString(getDateResId(flags));
        StringBuilder formatBuffer = ObjectPool.getStringBuilderPool().acquire();
        ChannelSettings calendar = formatterPool.acquire();
        // Zone and time are set before the loop because getTimeResId reads calendar fields when
        // 0x4000 is set.
        calendar.setTimeZone(zone);
        calendar.setTimeInMillis(time);
        int N = formatString.length();
        // 'W', 'D' and 'T' in the pattern stand for the weekday, date and time patterns
        for (int i = 0; i < N; i++) {
            // Single pass: text inserted for a placeholder is not scanned again, so any 'W', 'D'
            // or 'T' inside an inserted pattern is not expanded here.
            char ch = formatString.charAt(i);
            switch (ch) {
                case 'W':
                    formatBuffer.append(context.getString(getWeekdayResId(flags)));
                    break;
                case 'D':
                    formatBuffer.append(context.getString(getFormatResId(flags)));
                    break;
                case 'T':
                    formatBuffer.append(context.getString(getTimeResId(calendar, flags)));
                    break;
                default:
                    formatBuffer.append(ch);
                    break;
            }
        }
        // format receives b together with the expanded pattern, not the raw resource string, and
        // formatDateTime takes its result from b afterwards.
        calendar.format(context, b, formatBuffer);
        // Both pooled objects go back to their pools only after format has finished with them.
        ObjectPool.getStringBuilderPool().release(formatBuffer);
        formatterPool.release(calendar);
        return b;
    }
}
