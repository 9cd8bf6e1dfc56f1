/*
 * Once Glide delivers the goods' image, builds a WeChat web-page message from the share's url,
 * title and description. It attaches a small JPEG of the image as the thumbnail and sends the
 * message to a chat through the given IWXAPI.
 */
package com.solvotra.qwapp.widget.dialog

import android.graphics.Bitmap
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.solvotra.qwapp.entity.GoodsDetailEntity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream

/** Shares the goods' page to a WeChat chat, with its image as the thumbnail. */
class ShareBitmapTarget(private val share: GoodsDetailEntity.GoodsShare, private val api: IWXAPI) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val message = WXMediaMessage(WXWebpageObject(share.url))
        message.title = share.title
        message.description = share.des
        // WeChat takes a thumbnail of at most 32 KB
        val thumb = Bitmap.createScaledBitmap(resource, 120, 120 * resource.height / maxOf(resource.width, 1), true)
        message.thumbData = ByteArrayOutputStream().also { thumb.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val req = SendMessageToWX.Req()
        // The time suffix gives each request its own transaction.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }
}
