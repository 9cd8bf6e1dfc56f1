// Stand-in for zhusx core _LinearLayout: a plain LinearLayout usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class _LinearLayout extends LinearLayout {
    public _LinearLayout(Context context) {
        super(context);
    }

    public _LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _LinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
