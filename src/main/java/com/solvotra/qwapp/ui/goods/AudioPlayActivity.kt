/*
 * Plays the media at the URL in the "data" extra, titled by the EXTRA_TITLE extra, in the layout's
 * jzvd player with its fullscreen button hidden, starting as soon as the activity is created.
 */
package com.solvotra.qwapp.ui.goods

import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.jzvd.Jzvd
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import kotlinx.android.synthetic.main.activity_audio_play.*

class AudioPlayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_play)
        val url = intent.getStringExtra("data").toString()
        val title = intent.getStringExtra(Intent.EXTRA_TITLE).toString()
        jzvd.fullscreenButton.visibility = View.GONE
        jzvd.setUp(url, title, 0)
        jzvd.startVideo()
    }

    override fun onBackPressed() {
        // The player gets the back press first, and the activity closes only when the player does
        // not consume it.
        if (Jzvd.backPress()) return
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releasing every player on pause stops playback from going on while the screen is hidden.
        Jzvd.releaseAllVideos()
    }
}
