// Stand-in for zhusx core _BaseDialog: a title-less Dialog with window helpers and a callback slot.
package com.zhusx.core.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import com.zhusx.core.interfaces.OnCallBackListener;

public class _BaseDialog extends Dialog {
    protected OnCallBackListener _callBackListener;

    public _BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void _setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /** Also makes the window full width, for bottom sheets. */
    protected void _setGravity(int gravity) {
        getWindow().setGravity(gravity);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void _setOnCallBackListener(OnCallBackListener listener) {
        _callBackListener = listener;
    }
}
