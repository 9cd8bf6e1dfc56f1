// Stand-in for zhusx core _Requests: appends URL-encoded query parameters to a URL.
package com.zhusx.core.utils;

import java.net.URLEncoder;
import java.util.Map;

public class _Requests {
    /** Null values are left out; a null url counts as "". */
    public static String encodeUrl(String url, Map<String, ?> params) {
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        if (params == null) return sb.toString();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() == null) continue;
            int q = sb.indexOf("?");
            if (q < 0) sb.append('?');
            else if (q != sb.length() - 1 && sb.charAt(sb.length() - 1) != '&') sb.append('&');
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return sb.toString();
    }
}
