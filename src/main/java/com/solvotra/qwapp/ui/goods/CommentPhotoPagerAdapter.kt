/*
 * Shows a pager of image URLs in zoomable image pages, loaded with Glide and tied to the hosting
 * viewer activity. When isSource is true, each image is first fetched as a full bitmap and set on
 * the PhotoView. Otherwise the rounded-corner load is used directly. A tap on any photo closes the
 * activity.
 */
package com.solvotra.qwapp.ui.goods

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.solvotra.qwapp.R
import com.zhusx.core.adapter._BasePagerAdapter
import org.jetbrains.anko.dip

/**
 * isSource picks the loading path for every page, and activity is both the Glide scope for bitmap
 * loads and the screen closed on tap.
 */
class CommentPhotoPagerAdapter(
    private val isSource: Boolean, private val activity: CommentPhotoViewActivity,
    list: MutableList<String>?
) : _BasePagerAdapter<String>(R.layout.item_page_zoom_image, list) {
    override fun bindViewHolder(holder: _BasePagerAdapter._ViewsHolder, position: Int, url: String?) {
        val imageView = holder.getView<ImageView>(R.id.iv_image)
        if (isSource) {
            // Load the full bitmap; fall back to a rounded image if that fails
            Glide.with(activity).asBitmap().load(url).into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    holder.getView<PhotoView>(R.id.iv_image).setImageBitmap(resource)
                }

                // This retry is scoped to the image view, not the activity, and loads the same url
                // with the same rounded transform as the non-source path.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Glide.with(imageView).load(url)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                        .into(imageView)
                }
            })
        } else {
            // The corner radius is 5 dip converted to pixels for the screen, for example 10 px at
            // density 2.
            Glide.with(imageView).load(url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(imageView.context.dip(5))))
                .into(imageView)
        }
        // Any tap on the photo finishes the activity, so a single tap dismisses the viewer
        // whichever loading path ran.
        holder.getView<PhotoView>(R.id.iv_image).setOnPhotoTapListener { _, _, _ ->
            activity.finish()
        }
    }

}
