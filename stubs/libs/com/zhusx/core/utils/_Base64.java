// Stand-in for zhusx core _Base64: Base64 without line breaks.
package com.zhusx.core.utils;

import android.util.Base64;

public class _Base64 {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
