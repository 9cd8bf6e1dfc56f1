// Stand-in for the Qiyu (Unicorn) customer-service SDK's ConsultSource: where a chat was opened from.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    private final String uri;
    private final String title;
    private final String custom;
    /** The app's pages assign an Int, the web bridge a Long. */
    public Number groupId;
    public boolean robotFirst;
    public String robotWelcomeMsgId;
    public ProductDetail productDetail;

    public ConsultSource(String uri, String title, String custom) {
        this.uri = uri;
        this.title = title;
        this.custom = custom;
    }
}
