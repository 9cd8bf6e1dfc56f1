// Stand-in for zhusx core _EditText: a plain EditText usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class _EditText extends EditText {
    public _EditText(Context context) {
        super(context);
    }

    public _EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
