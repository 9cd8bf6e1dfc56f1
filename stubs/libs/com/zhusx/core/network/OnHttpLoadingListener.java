// Stand-in for zhusx core OnHttpLoadingListener: callbacks of one load.
package com.zhusx.core.network;

public interface OnHttpLoadingListener<Id, R> {
    void onLoadStart(Id id, HttpRequest request);

    void onLoadError(Id id, HttpRequest request, R result, boolean isAPIError, String errorMessage);

    void onLoadComplete(Id id, HttpRequest request, R result);
}
