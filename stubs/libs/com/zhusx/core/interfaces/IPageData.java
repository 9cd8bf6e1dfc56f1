// Stand-in for zhusx core IPageData: one page of a paged list.
package com.zhusx.core.interfaces;

import java.util.List;

public interface IPageData<T> {
    List<T> getListData();

    boolean hasNextPage(int currentPage);
}
