// Stand-in for zhusx core _FrameLayout: a plain FrameLayout usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class _FrameLayout extends FrameLayout {
    public _FrameLayout(Context context) {
        super(context);
    }

    public _FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
