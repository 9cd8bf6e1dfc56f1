// Stand-in for zhusx core _RelativeLayout: a plain RelativeLayout usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class _RelativeLayout extends RelativeLayout {
    public _RelativeLayout(Context context) {
        super(context);
    }

    public _RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
