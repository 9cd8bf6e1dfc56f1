// Stand-in for zhusx core _Views: screen size and the activity behind a view.
package com.zhusx.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;

public class _Views {
    private static Resources res(Context context) {
        return context == null ? Resources.getSystem() : context.getResources();
    }

    public static int getWidth(Context context) {
        return res(context).getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return res(context).getDisplayMetrics().heightPixels;
    }

    public static Activity getActivity(View view) {
        Context c = view == null ? null : view.getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
