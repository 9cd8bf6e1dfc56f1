// Stand-in for zhusx core _Strings: null-safe toString and a mainland China mobile number check.
package com.zhusx.core.utils;

public class _Strings {
    /** "" for null, else toString(). */
    public static String valueOf(Object o) {
        return o == null ? "" : o.toString();
    }

    /** 11 digits starting with 1 and then 3 to 9. */
    public static boolean isMobilePhone(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }
}
