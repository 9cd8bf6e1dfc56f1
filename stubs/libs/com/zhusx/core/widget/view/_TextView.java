// Stand-in for zhusx core _TextView: a plain TextView usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class _TextView extends TextView {
    public _TextView(Context context) {
        super(context);
    }

    public _TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
