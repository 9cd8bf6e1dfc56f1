package com.solvotra.qwapp.network

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter

/** A pull-to-refresh list with load-more, over the list itself. */
open class SimpleListRequestListener<T>(smartRefreshLayout: SmartRefreshLayout, loadData: LoadData<T>, adapter: _BaseRecyclerAdapter<*>) :
    SimpleLoadingAndListRequestListener<T>(smartRefreshLayout, loadData, adapter)
