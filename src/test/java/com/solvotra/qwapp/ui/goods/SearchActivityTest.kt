/*
 * Checks SearchActivity's hot words, how searching records history, and how clearing removes it.
 * Hot keywords are copied from the server into UserInfoManager before the screen is built, because
 * the screen reads them there. Each search starts the next screen with the word as the data extra.
 * Pausing and resuming lets the screen show the history again. A fresh activity then shows that
 * the history is kept and that the clear button empties it.
 */
package com.solvotra.qwapp.ui.goods

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qwapp.AppTest
import com.solvotra.qwapp.R
import com.solvotra.qwapp.manager.UserInfoManager
import com.solvotra.qwapp.server.ShopServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchActivityTest : AppTest() {
    /**
     * Reads only the children laid out right now, so counts past the screen's height would be cut
     * off.
     */
    private fun texts(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    @Test
    fun hotWordsSearchHistoryAndClear() {
        // the home page keeps the server's hot keywords
        UserInfoManager.keyword = ShopServer.table("hot_keywords").map { it.asString }
        val controller = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val activity = controller.get()
        val tags = activity.findViewById<RecyclerView>(R.id.recyclerViewTag)
        val history = activity.findViewById<RecyclerView>(R.id.recyclerViewHistory)
        // Hot tags are not shown bare: the first carries a prefix before 口红, and the fifth is
        // indented with four spaces.
        assertEquals("\uD83D\uDD25口红", texts(tags)[0])
        assertEquals("    咖啡", texts(tags)[4])

        val edit = activity.findViewById<EditText>(R.id.edit_query)
        // An empty field starts no search and writes no history.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH) // empty: nothing happens
        assertNull(shadowOf(activity).nextStartedActivity)

        for (word in listOf("禾田", "耳机")) {
            edit.setText(word)
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            assertEquals(word, nextStarted(activity).getStringExtra("data"))
            // Pausing and resuming lets the screen reload its history list after each search.
            controller.pause().resume()
        }
        tags.getChildAt(0).performClick()
        // Tapping a tag searches its bare word, without the prefix shown on the tag.
        assertEquals("口红", nextStarted(activity).getStringExtra("data"))
        controller.pause().resume()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The tag search is kept in history too, so three words are shown, in this order.
        assertEquals(listOf("耳机", "禾田", "口红"), texts(history))

        // kept after the screen is closed and opened again
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val history2 = again.findViewById<RecyclerView>(R.id.recyclerViewHistory)
        assertEquals(3, history2.childCount)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.tv_all_sc).visibility)
        again.findViewById<View>(R.id.tv_all_sc).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, history2.childCount)
        // Once the history is empty, the clear-all button is hidden.
        assertEquals(View.GONE, again.findViewById<View>(R.id.tv_all_sc).visibility)
    }
}
