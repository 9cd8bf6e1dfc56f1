// Stand-in for zhusx core _Doubles: fixed-scale decimal text.
package com.zhusx.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class _Doubles {
    /** Plain decimal, rounded half up to scale places, '.' separator, no grouping. The flag is ignored. */
    public static String format(double value, int scale, boolean flag) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
