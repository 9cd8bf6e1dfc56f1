// Stand-in for zhusx core's dialog/popup callback: reports a position and a value.
package com.zhusx.core.interfaces;

public interface OnCallBackListener {
    void callBack(int position, Object value);
}
