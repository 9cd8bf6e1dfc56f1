// Stand-in for zhusx core _BasePopupWindow: a PopupWindow with a callback slot.
package com.zhusx.core.app;

import android.widget.PopupWindow;

import com.zhusx.core.interfaces.OnCallBackListener;

public class _BasePopupWindow extends PopupWindow {
    protected OnCallBackListener _callBackListener;

    public void _setOnCallBackListener(OnCallBackListener listener) {
        _callBackListener = listener;
    }
}
