// Stand-in for zhusx core _BaseLoadingHelper: covers a content view with a loading or error view until its
// data has loaded once.
package com.zhusx.core.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zhusx.core.interfaces.IHttpResult;
import com.zhusx.core.network.HttpRequest;
import com.zhusx.core.network.OnHttpLoadingListener;

/**
 * The loading and error views sit in a layer added to the window's content FrameLayout and follow the
 * visible bounds of resView on every pre-draw, so resView stays where it is in its layout (any parent works,
 * also a fragment root or a ViewPager page). The layer hides while resView is not shown. After the first
 * completed load, later starts and errors (refresh, load more) no longer cover the content.
 */
public abstract class _BaseLoadingHelper<Id, T> implements OnHttpLoadingListener<Id, IHttpResult<T>> {
    private final View resView;
    private View loadingView;
    private View errorView;
    private View shown;
    private FrameLayout layer;
    private FrameLayout content;
    private boolean loaded;

    public _BaseLoadingHelper(View resView) {
        this.resView = resView;
    }

    protected void _setLoadingView(View view) {
        loadingView = detach(view);
    }

    protected void _setErrorView(View view) {
        errorView = detach(view);
    }

    public abstract void __onComplete(HttpRequest request, IHttpResult<T> result);

    public void __onError(View errorView, HttpRequest request, IHttpResult<T> data, boolean isAPIError, String errorMessage) {
    }

    @Override
    public void onLoadStart(Id id, HttpRequest request) {
        if (!loaded) show(loadingView);
    }

    @Override
    public void onLoadComplete(Id id, HttpRequest request, IHttpResult<T> result) {
        loaded = true;
        show(null);
        __onComplete(request, result);
    }

    @Override
    public void onLoadError(Id id, HttpRequest request, IHttpResult<T> result, boolean isAPIError, String errorMessage) {
        if (!loaded) show(errorView);
        __onError(errorView, request, result, isAPIError, errorMessage);
    }

    private static View detach(View view) {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    private void show(View view) {
        shown = view;
        if (layer == null) {
            if (view == null) return;
            View c = resView.getRootView().findViewById(android.R.id.content);
            if (!(c instanceof FrameLayout)) {
                // Not in a window yet: runs again once resView is attached.
                if (!resView.isAttachedToWindow()) resView.post(new Runnable() {
                    public void run() {
                        show(shown);
                    }
                });
                return;
            }
            content = (FrameLayout) c;
            layer = new FrameLayout(resView.getContext());
            layer.setClickable(true);
            for (View v : new View[]{loadingView, errorView}) {
                if (v != null) layer.addView(v, new FrameLayout.LayoutParams(-1, -1));
            }
            content.addView(layer, new FrameLayout.LayoutParams(0, 0));
            content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    return !place();
                }
            });
        }
        if (loadingView != null) loadingView.setVisibility(view == loadingView ? View.VISIBLE : View.GONE);
        if (errorView != null) errorView.setVisibility(view == errorView ? View.VISIBLE : View.GONE);
        place();
    }

    /** Moves the layer over the visible part of resView; returns true if it changed. */
    private boolean place() {
        Rect r = new Rect();
        Rect c = new Rect();
        boolean visible = shown != null && resView.isShown() && resView.getGlobalVisibleRect(r)
                && content.getGlobalVisibleRect(c);
        int vis = visible ? View.VISIBLE : View.GONE;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layer.getLayoutParams();
        boolean changed = layer.getVisibility() != vis;
        layer.setVisibility(vis);
        if (visible && (lp.leftMargin != r.left - c.left || lp.topMargin != r.top - c.top
                || lp.width != r.width() || lp.height != r.height())) {
            lp.leftMargin = r.left - c.left;
            lp.topMargin = r.top - c.top;
            lp.width = r.width();
            lp.height = r.height();
            layer.setLayoutParams(lp);
            changed = true;
        }
        return changed;
    }
}
