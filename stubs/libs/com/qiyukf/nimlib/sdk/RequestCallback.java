// Stand-in for the Qiyu (Unicorn) customer-service SDK's RequestCallback.
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
