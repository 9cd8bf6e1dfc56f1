// Stand-in for zhusx core IList: a result that holds a list.
package com.zhusx.core.interfaces;

import java.util.List;

public interface IList<T> {
    List<T> getListData();
}
