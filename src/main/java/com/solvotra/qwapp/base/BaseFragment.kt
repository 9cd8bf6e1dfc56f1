/*
 * Fragment base on _BaseFragment that adds the same toast helper as BaseActivity and an empty
 * onClick for subclasses.
 */
package com.solvotra.qwapp.base

import android.view.View
import android.widget.Toast

import com.zhusx.core.app._BaseFragment

abstract class BaseFragment : _BaseFragment(), View.OnClickListener {
    fun showToast(message: String?) {
        if (message.isNullOrEmpty()) {
            return
        }
        // With no attached activity there is no context, so the toast is skipped.
        activity?.let {
            Toast.makeText(it, null, Toast.LENGTH_SHORT).run {
                setText(message)
                show()
            }
        }
    }

    override fun onClick(v: View) {
    }
}
