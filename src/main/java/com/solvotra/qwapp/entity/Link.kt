/*
 * Maps a link record to an action: goLink switches on the integer type and, with link as the
 * target, opens an in-app screen, an external viewer, the clipboard or a WeChat mini program. Type
 * values without a branch, such as 7 or 13, do nothing.
 */
package com.solvotra.qwapp.entity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.solvotra.qwapp.ui.goods.CategoryActivity
import com.solvotra.qwapp.ui.goods.GoodsActivity
import com.solvotra.qwapp.ui.goods.GoodsDetailActivity
import com.solvotra.qwapp.ui.main.MainActivity
import com.solvotra.qwapp.ui.main.ShopCarActivity
import com.solvotra.qwapp.ui.user.CouponActivity
import com.solvotra.qwapp.ui.user.WebActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.utils._Systems
import org.jetbrains.anko.startActivity

/**
 * cat_id is read only by type 16, where it becomes the mini program userName.
 */
class Link(
    val arg_str: String?,
    val cat_id: String?,
    val img_url: String,
    val link: String,
    val title: String,
    val spm: String,
    val type: Int
) {
    fun goLink(context: Context) {
        when (type) {
            5 -> {
                // Types 5, 14 and 15 all open WebActivity with link as "data"; only the "123123"
                // extra differs: "web", "channel" or "wenzhang".
                context.startActivity<WebActivity>("123123" to "web", "data" to link)

            }
            6 -> {

                // The implicit ACTION_VIEW intent can throw, for example when no installed app
                // handles the URI; the exception is only logged, so the tap does nothing.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(link)
                    )
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            8 -> {

                context.startActivity<CouponActivity>()
            }
            9 -> {
                _Systems.copy(context, link)
                Toast.makeText(context, "已复制到粘贴板", Toast.LENGTH_SHORT).show()

            }
            10 -> {
                // spm is passed only to the detail screen, under "KEY", beside the id.
                context.startActivity<GoodsDetailActivity>("EXTRA-ID" to link, "KEY" to spm)

            }
            11 -> {

                context.startActivity<GoodsActivity>("EXTRA-ID" to link)
            }
            12 -> {
                // The string "0" shows MainActivity tab 1 instead of a category; inside
                // MainActivity, switchTab changes tabs without starting a new activity.
                if (link == "0") {
                    if (context is MainActivity) {
                        context.switchTab(1)
                    } else {
                        val intent =
                            Intent(context, MainActivity::class.java).putExtra("FDSAF", 1)
                        // CLEAR_TOP finishes activities above an existing MainActivity instead of
                        // stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent)
                        if (context is ShopCarActivity) {
                            context.finish()
                        }
                    }
                } else {
                    context.startActivity<CategoryActivity>("EXTRA-ID" to link)
                }
            }
            14 -> {

                context.startActivity<WebActivity>("123123" to "channel", "data" to link)
            }
            15 -> {

                context.startActivity<WebActivity>("123123" to "wenzhang", "data" to link)
            }
            16 -> {

                val api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
                val req =
                    WXLaunchMiniProgram.Req()
                req.userName =
                    cat_id // 填小程序原始id
                // An empty link leaves path unset, so the mini program opens its default page.
                if (link.isNotEmpty()) {
                    req.path =
                        link
                }

                // Always targets the release build of the mini program.
                req.miniprogramType =
                    WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                api.sendReq(req)

            }
        }
    }


}
