// Stand-in for the Weex SDK's WXUtils: reads page values (strings, numbers, booleans) as Java types,
// giving the default for null or unreadable values.
package com.taobao.weex.utils;

public class WXUtils {

    public static String getString(Object value, String df) {
        return value == null ? df : value.toString();
    }

    /** Numbers are truncated; strings may carry a "px" or "wx" unit ("10px" gives 10). */
    public static Integer getInteger(Object value, Integer df) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.endsWith("px") || s.endsWith("wx")) {
                s = s.substring(0, s.length() - 2).trim();
            }
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException ignored) {
            }
        }
        return df;
    }

    /** Booleans as they are; the strings "true" and "false" in any case; anything else gives df. */
    public static Boolean getBoolean(Object value, Boolean df) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return df;
    }
}
