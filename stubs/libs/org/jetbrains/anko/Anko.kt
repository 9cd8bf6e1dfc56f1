// Stand-in for Anko commons/sdk: intent starters, dip, alert dialogs, find and view property helpers.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

/** An unshown framework AlertDialog; takes the message both as `message = …` and as `setMessage(…)`. */
class AlertBuilder(ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var message: CharSequence = ""
        @JvmName("message") set(value) {
            field = value
            builder.setMessage(value)
        }

    fun setMessage(message: CharSequence) {
        this.message = message
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit) {
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, which) }
    }

    fun show(): DialogInterface = builder.show()
}

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

inline fun <reified T : View> Dialog.find(id: Int): T = findViewById<T>(id)!!

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * Reading this throws IllegalStateException through error(), while Anko's own getter throws its
 * AnkoException, so code that catches that exception type will not catch this one.
 */
var View.backgroundColor: Int
    get() = error("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var TextView.textColorResource: Int
    get() = error("textColorResource has no getter")
    set(value) = setTextColor(ContextCompat.getColor(context, value))

@JvmName("setTextColorRes")
fun TextView.setTextColorResource(colorRes: Int) {
    textColorResource = colorRes
}
