// Stand-in for the Qiyu (Unicorn) customer-service SDK's YSFUserInfo: the user shown to service staff.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    /** A JSON array string of {key, value} entries. */
    public String data;
}
