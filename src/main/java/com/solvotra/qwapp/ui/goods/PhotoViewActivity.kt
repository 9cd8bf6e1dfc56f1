/*
 * Shows a swipeable gallery of the image URLs passed in the launching Intent and returns the last
 * selected page to the caller. onCreate reads the extras and attaches a pager adapter whose
 * bindViewHolder loads each URL with Glide. It then moves to the start page and only after that
 * attaches the page listener. A boolean extra picks between loading a plain bitmap into the
 * zoomable view and a normal load with 5dp rounded corners. Tapping a photo closes the screen.
 */
package com.solvotra.qwapp.ui.goods

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.solvotra.qwapp.R
import com.solvotra.qwapp.base.BaseActivity
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.widget.view._ViewPager
import org.jetbrains.anko.dip

class PhotoViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        // Each extra has a fallback when the intent is null: false for the boolean and 0 for the
        // start index, while the URL list itself may stay null.
        val isSource = intent?.getBooleanExtra("123123", false) ?: false
        val list = intent?.getStringArrayListExtra("data")
        val index = intent?.getIntExtra("FDSAF", 0) ?: 0

        findViewById<TextView>(R.id.tv_titleBar_title).text = intent?.getStringExtra(Intent.EXTRA_TITLE)

        findViewById<_ViewPager>(R.id.viewPager).adapter =
            object : _BasePagerAdapter<String>(R.layout.item_page_zoom_image, list) {
                override fun bindViewHolder(holder: _ViewsHolder, position: Int, url: String) {
                    // When the boolean extra is true, the URL is decoded as a Bitmap through a
                    // custom target, and the view gets it with no corner transformation. Otherwise
                    // the else branch lets Glide bind straight into the view with rounded corners.
                    if (isSource) {
                        Glide.with(this@PhotoViewActivity)
                            .asBitmap()
                            .load(url)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    holder.getView<PhotoView>(R.id.iv_image)
                                        .setImageBitmap(resource)
                                }

                                // If the bitmap load fails, the same URL is requested again the
                                // way the else branch does it, with rounded corners, so one page
                                // can end up with either look.
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    holder.getView<ImageView>(R.id.iv_image).let {
                                        Glide.with(it)
                                            .load(url)
                                            .apply(
                                                RequestOptions.bitmapTransform(
                                                    RoundedCorners(it.context.dip(5))
                                                )
                                            )
                                            .into(it)
                                    }
                                }
                            })
                    } else {
                        holder.getView<ImageView>(R.id.iv_image).let {
                            // dip(5) turns 5 dp into pixels for the current screen density, so the
                            // corner radius is 10 px at density 2.0.
                            Glide.with(it)
                                .load(url)
                                .apply(
                                    RequestOptions.bitmapTransform(
                                        RoundedCorners(it.context.dip(5))
                                    )
                                )
                                .into(it)
                        }
                    }
                    // The tap listener is attached on every bind in both branches, so tapping the
                    // photo on any page finishes the activity.
                    holder.getView<PhotoView>(R.id.iv_image)
                        .setOnPhotoTapListener { view, x, y ->
                            finish()
                        }
                }
            }

        // The start page is set after the adapter is attached, so the pager has items to select.
        // The listener is attached afterwards, so this first selection does not call setResult.
        findViewById<_ViewPager>(R.id.viewPager).currentItem = index
        findViewById<_ViewPager>(R.id.viewPager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // The page index goes back under the same key used to read the start index.
                // setResult runs only when the user changes page, so closing without swiping
                // leaves the default result.
                setResult(Activity.RESULT_OK, Intent().putExtra("FDSAF", position))
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })
    }
}
