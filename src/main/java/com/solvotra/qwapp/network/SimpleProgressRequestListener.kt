/*
 * Shows a modal loading dialog for the length of one HTTP request and hands successful results to
 * the subclass. onLoadStart shows the dialog, and both onLoadError and onLoadComplete dismiss it.
 * Errors show their message in a short toast, while completions go on to __onComplete.
 */
package com.solvotra.qwapp.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.solvotra.qwapp.R
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

abstract class SimpleProgressRequestListener<T> : OnHttpLoadingListener<Api, IHttpResult<T>> {

    private val dialog: Dialog
    private val context: Context

    constructor(activity: Activity) {
        context = activity
        dialog = Dialog(context, R.style.dialog_base)
        dialog.setContentView(R.layout.dialog_loading)
        // Not cancelable, so the back key cannot close it while the request runs.
        dialog.setCancelable(false)
    }

    constructor(fragment: Fragment) {
        // The fragment has to be attached to an activity, because activity!! throws otherwise.
        context = fragment.activity!!
        dialog = Dialog(context, R.style.dialog_base)
        dialog.setContentView(R.layout.dialog_loading)
        dialog.setCancelable(false)
    }

    override fun onLoadStart(api: Api, request: HttpRequest) {
        dialog.show()
    }

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        dialog.dismiss()
        // The toast is created with no text, and setText fills in the message afterwards.
        val toast = Toast.makeText(context, null, Toast.LENGTH_SHORT)
        toast.setText(errorMessage)
        toast.show()
    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
        dialog.dismiss()
        __onComplete(request, result)
    }

    abstract fun __onComplete(request: HttpRequest, result: IHttpResult<T>)

}
