/*
 * Base activity that, on API 23 and later, switches the status bar to dark icons on a light
 * background, closes itself from onReturn, and shows short toasts; onClick is empty so subclasses
 * can override it.
 */
package com.solvotra.qwapp.base

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //设置白底黑字
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assigning the flag replaces any system UI flags set earlier, so only the light
            // status bar flag remains.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    fun onReturn(v: View) {
        finish()
    }

    fun showToast(message: String?) {
        // A null or empty message shows nothing.
        if (message.isNullOrEmpty()) {
            return
        }
        Toast.makeText(this, null, Toast.LENGTH_SHORT).run {
            setText(message)
            show()
        }
    }

    override fun onClick(v: View) {
    }
}
