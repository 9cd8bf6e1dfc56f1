// Stand-in for zhusx core _ImageView: a plain ImageView usable from layout XML.
package com.zhusx.core.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class _ImageView extends ImageView {
    public _ImageView(Context context) {
        super(context);
    }

    public _ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public _ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
