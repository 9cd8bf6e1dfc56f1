package com.solvotra.qwapp.ui.goods

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.solvotra.qwapp.AppTest
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * idleUntil with the main looper's clock running: pull-to-refresh and load more start through animations. With a
 * refresh layout, also waits until it is at rest again, as a user does before the next tap.
 */
fun AppTest.runUntil(what: String, srl: SmartRefreshLayout? = null, condition: () -> Boolean) =
    idleUntil(what) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() && srl?.state ?: RefreshState.None == RefreshState.None }
