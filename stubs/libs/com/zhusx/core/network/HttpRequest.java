// Stand-in for zhusx core HttpRequest: the state of one load, handed to OnHttpLoadingListener callbacks.
package com.zhusx.core.network;

public class HttpRequest {
    /** True for a first page or refresh, false for a load-more. */
    public boolean isRefresh;
    public int currentPage;
    /** Free slot for the caller, e.g. a callback to run after completion. */
    public Object extra;
}
