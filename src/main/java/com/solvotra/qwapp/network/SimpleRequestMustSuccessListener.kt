/*
 * On any load error, after the parent's handling, shows the error text in a dialog that back and
 * outside taps cannot dismiss. Its only button repeats the last request with the same parameters
 * and refresh mode.
 */
package com.solvotra.qwapp.network

import android.app.Activity
import android.app.AlertDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

/** For a request the app cannot go on without: an error offers only a retry. */
abstract class SimpleRequestMustSuccessListener<T>(private val activity: Activity, private val loadData: LoadData<T>) :
    SimpleProgressRequestListener<T>(activity) {

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        super.onLoadError(api, request, result, isAPIError, errorMessage)
        AlertDialog.Builder(activity)
            .setMessage(errorMessage)
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ -> loadData._reLoadData() }
            .show()
    }
}
