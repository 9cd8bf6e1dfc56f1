/*
 * Compound title bar that inflates its own layout into itself. It sets up the title text, the
 * visibility of the back button and an optional right-side label or icon from the XML attributes
 * in R.styleable.TitleBarView. All setup runs once in init, which every constructor calls, and the
 * child views are then found by their ids in the inflated layout.
 */
package com.solvotra.qwapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solvotra.qwapp.R

class TitleBarView : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    /**
     * RelativeLayout only has this four-argument super constructor from API 21 on.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Passing attachToRoot as true adds the layout's views as children of this RelativeLayout,
        // which the findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true)

        // 获取自定义属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView)
        val title = typedArray.getString(R.styleable.TitleBarView_titleText)
        // A missing or empty titleText keeps whatever text the layout defines.
        if (!title.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_titleBar_title).text = title
        }
        // The back button shows by default, and only an explicit false hides it. INVISIBLE keeps
        // its space, so the title does not shift, and its click listener is removed.
        val showBack = typedArray.getBoolean(R.styleable.TitleBarView_titleBack, true)
        if (!showBack) {
            findViewById<ImageView>(R.id.tv_titleBar_back).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.tv_titleBar_back).setOnClickListener(null)
        }
        val rightText = typedArray.getString(R.styleable.TitleBarView_titleRight)
        if (!rightText.isNullOrBlank()) {
            findViewById<TextView>(R.id.tv_titleBar_right).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_titleBar_right).text = rightText
        }
        // setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size is
        // applied first.
        val rightBg = typedArray.getDrawable(R.styleable.TitleBarView_titleRightImg)
        if (rightBg != null) {
            findViewById<TextView>(R.id.tv_titleBar_right).visibility = View.VISIBLE
            rightBg.setBounds(0, 0, rightBg.intrinsicWidth, rightBg.intrinsicHeight)
            findViewById<TextView>(R.id.tv_titleBar_right).setCompoundDrawables(null, null, rightBg, null)
        }
        // After recycle the TypedArray must not be read again.
        typedArray.recycle()
    }
}
