// Stand-in for zhusx core _WebViewHelper: a thin page-load progress bar along the top of a WebView.
package com.zhusx.core.helper;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class _WebViewHelper {
    private final View bar;
    private ClipDrawable progress;

    public _WebViewHelper(WebView webView) {
        bar = new View(webView.getContext());
        int height = (int) (2 * webView.getResources().getDisplayMetrics().density);
        webView.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    /** The colours are taken on the first call. */
    public void onProgressChanged(WebView view, int newProgress, int progressColor, int backgroundColor) {
        if (progress == null) {
            progress = new ClipDrawable(new ColorDrawable(progressColor), Gravity.START, ClipDrawable.HORIZONTAL);
            bar.setBackground(new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), progress}));
        }
        progress.setLevel(newProgress * 100);
        bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }
}
