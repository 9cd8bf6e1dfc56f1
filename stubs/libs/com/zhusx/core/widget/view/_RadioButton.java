// Stand-in for zhusx core _RadioButton: a plain RadioButton usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class _RadioButton extends RadioButton {
    public _RadioButton(Context context) {
        super(context);
    }

    public _RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
