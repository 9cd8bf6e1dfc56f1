/*
 * Shows a loading animation and an error panel for a view while a LoadData request runs, and
 * recovers from an expired session. The init block inflates both panels from one layout and wires
 * the reload button to the request. When a result carries code "1002", __onError asks for a new
 * token through a second LoadData and stores the session in UserInfoManager. It switches the base
 * host if the server returned a different one, then reloads the original request. Other errors
 * show their message on the error panel.
 */
package com.solvotra.qwapp.network

import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qwapp.Constant
import com.solvotra.qwapp.R
import com.solvotra.qwapp.entity.TokenEntity
import com.solvotra.qwapp.manager.UserInfoManager
import com.zhusx.core.helper._BaseLoadingHelper
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

abstract class LoadingHelper<T>(resView: View, loadData: LoadData<T>) :
        _BaseLoadingHelper<Api, T>(resView) {
    /**
     * This counter is only decremented, so one helper starts at most five token requests over its
     * lifetime.
     */
    private var tryCount = 5
    private lateinit var tokenData: LoadData<TokenEntity>
    private lateinit var _loadData: LoadData<T>
    init {
        _loadData = loadData

        val loadingView = LayoutInflater.from(resView.context).inflate(R.layout.layout_helper, null, false)

        val layout_loading = loadingView.findViewById<View>(R.id.layout_loading)
        _setLoadingView(layout_loading)
        layout_loading.findViewById<ImageView>(R.id.iv_gif).visibility = View.GONE
        val iv_oldAPP = layout_loading.findViewById<ImageView>(R.id.iv_oldapp_gif)
        iv_oldAPP.visibility = View.VISIBLE
        Glide.with(iv_oldAPP).load(R.drawable.loading_gif).into(iv_oldAPP)

        val errorView = loadingView.findViewById<View>(R.id.layout_error)
        errorView.findViewById<View>(R.id.tv_reload).setOnClickListener { v -> loadData._reLoadData() }
        _setErrorView(errorView)
    }

    override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<T>?, isAPIError: Boolean, error_message: String?) {
        // Both a "1002" code and remaining tries are needed. Once tryCount reaches 0, a "1002"
        // result falls through to showing the error message instead of requesting tokens again.
        if (data?.code == "1002" && tryCount > 0) {
            tokenData = LoadData(Api.Token, _Views.getActivity(errorView))
            tokenData._setOnLoadingListener(object :SimpleRequestMustSuccessListener<TokenEntity>(_Views.getActivity(errorView), tokenData) {
                override fun __onComplete(request: HttpRequest, result:IHttpResult<TokenEntity>) {
                    UserInfoManager.token = result.data
                    UserInfoManager.user = result.data.user_data

                    UserInfoManager.sites_template_id = result.data.sites_template_id
                    UserInfoManager.category_template_id = result.data.category_template_id
                    UserInfoManager.users_template_id = result.data.users_template_id
                    // When the returned url differs from Constant.BASE_HOST, the host is replaced
                    // and Retrofits.resetUrl() is called before the reload.
                    if (result.data.url != Constant.BASE_HOST) {
                        Constant.BASE_HOST = result.data.url
                        Retrofits.resetUrl()
                    }
                    // with the new session, the request that failed runs again
                    _loadData._reLoadData()
                }
            })
            tokenData._refreshData()
            // The counter drops when the token request starts, not when it succeeds, so failed
            // refreshes also use up tries.
            tryCount--
        } else {
            if (!TextUtils.isEmpty(error_message)) {
                // The scrolling movement method lets long server messages scroll inside the
                // TextView instead of being cut off.
                errorView?.findViewById<TextView>(R.id.tv_error)?.movementMethod = ScrollingMovementMethod.getInstance()
                errorView?.findViewById<TextView>(R.id.tv_error)?.text = error_message
            }
        }
    }
}
