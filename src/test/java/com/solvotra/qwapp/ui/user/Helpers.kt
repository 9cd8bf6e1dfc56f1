package com.solvotra.qwapp.ui.user

import android.os.Looper
import com.solvotra.qwapp.AppTest
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast


/** As idleUntil, with the main looper's clock running too: pull-to-refresh and timers move on it. */
fun AppTest.idleRunning(what: String, condition: () -> Boolean) = try {
    idleUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
} catch (e: AssertionError) {
    throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}")
}
