// Stand-in for the Qiyu (Unicorn) customer-service SDK's ProductDetail: a goods card sent into a chat.
package com.qiyukf.unicorn.api;

public class ProductDetail {
    private int show;
    private boolean sendByUser;
    private String note;
    private String title;
    private String desc;
    private String picture;
    private String url;

    public static class Builder {
        private final ProductDetail d = new ProductDetail();

        public Builder setShow(int show) {
            d.show = show;
            return this;
        }

        public Builder setSendByUser(boolean sendByUser) {
            d.sendByUser = sendByUser;
            return this;
        }

        public Builder setNote(String note) {
            d.note = note;
            return this;
        }

        public Builder setTitle(String title) {
            d.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            d.desc = desc;
            return this;
        }

        public Builder setPicture(String picture) {
            d.picture = picture;
            return this;
        }

        public Builder setUrl(String url) {
            d.url = url;
            return this;
        }

        public ProductDetail build() {
            return d;
        }
    }
}
