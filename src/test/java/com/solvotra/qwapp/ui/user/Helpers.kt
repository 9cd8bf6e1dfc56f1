package com.solvotra.qwapp.ui.user

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast


/** The view of a list's row, laid out as on a phone screen. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** As idleUntil, with the main looper's clock running too: pull-to-refresh and timers move on it. */
fun AppTest.idleRunning(what: String, condition: () -> Boolean) = try {
    idleUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
} catch (e: AssertionError) {
    throw AssertionError("${e.message}; last toast: ${ShadowToast.getTextOfLatestToast()}")
}
