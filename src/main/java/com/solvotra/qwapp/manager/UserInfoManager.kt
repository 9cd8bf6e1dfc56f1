/*
 * Process-wide holder of session data and page settings. The token, user and startAd fields go
 * through ObjectAttr delegates, while the other fields are plain in-memory values that start from
 * their defaults.
 */
package com.solvotra.qwapp.manager

import com.solvotra.qwapp.entity.Link
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.entity.User
import com.solvotra.qwapp.tools.ObjectAttr
import org.greenrobot.eventbus.EventBus

object UserInfoManager {
    var status = 0 // 应用状态
    var token by ObjectAttr(TokenEntity::class.java) // token
    var user by ObjectAttr(User::class.java) // User
    var keyword: List<String>? = null // 搜索热词
    var startAd by ObjectAttr(Link::class.java) // 开屏
    var icp = "" // ICP 备案号

    // 页面加载信息
    var sites_template_id = 0  // 首页加载内容
    var category_template_id = 0  // 分类加载内容
    var users_template_id = 0 // 个人中心加载内容

    /**
     * Login state is just whether user is non-null, so exit() logs out by clearing it.
     */
    fun isLogin(): Boolean{
        return user != null
    }
    fun exit(){
        user = null
        // This posted string event is how other code learns of the logout.
        EventBus.getDefault().post("FASFSF")
    }
}
