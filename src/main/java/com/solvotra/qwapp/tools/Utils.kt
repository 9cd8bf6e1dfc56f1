/*
 * Extension helpers for the app: Glide image loading into views and bitmaps, rounded TextView
 * backgrounds, default SharedPreferences access, Gson conversion between objects and JSON,
 * two-decimal number formatting, and wrappers that pass extra arguments to LoadData refreshes. The
 * functions share no state. Each Gson helper builds its own Gson instance, and each preference
 * helper looks up the default SharedPreferences for the Context it is called on.
 */
package com.solvotra.qwapp.tools

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.internal.`$Gson$Types`
import com.solvotra.qwapp.network.LoadData
import com.zhusx.core.utils._Doubles
import com.zhusx.core.utils._Systems
import java.io.File
import java.lang.reflect.Type
import java.util.ArrayList
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.json.JSONArray

fun ImageView.loadRoundImage(url: String?, round: Int = 8) {
    // The radius is given in dp and converted to pixels, so the default 8 becomes 24px on a
    // density-3 screen.
    val options = RequestOptions.bitmapTransform(RoundedCorners(this.context.dip(round)))
    Glide.with(this)
            .load(url)
            .apply(options)
            .into(this)
}

fun ImageView.loadRoundImage(file: File?, round: Int = 8) {
    // A null or nonexistent file returns before any Glide request, so whatever the view already
    // shows stays in place.
    if (file == null || !file.exists()) return
    val options = RequestOptions.bitmapTransform(RoundedCorners(this.context.dip(round)))
    Glide.with(this)
            .load(file)
            .apply(options)
            .into(this)
}

fun ImageView.loadCircleImage(url: String?) {
    Glide.with(this)
            .load(url)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(this)
}

fun ImageView.loadUrlImage(url: String?) {
    Glide.with(this).load(url).into(this)
}

fun ImageView.loadUrlImage(file: File?) {
    if (file == null || !file.exists()) return
    Glide.with(this).load(file).into(this)
}

fun Context.loadBitmap(url: String, result: (Bitmap) -> Unit) {
    // The result lambda runs only from onResourceReady, so a failed load never calls it.
    Glide.with(this).asBitmap().load(url).into(object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            result.invoke(resource)
        }
    })
}

fun TextView.cornerDrawable(backgroundColor: Int, radius: Int, strokeColor: Int = backgroundColor) {
    val drawable = GradientDrawable()
    drawable.cornerRadius = dip(radius).toFloat()
    drawable.setColor(backgroundColor)
    // The default strokeColor equals the background, so no border is drawn unless a different
    // color is passed; then the border is 1dp wide.
    if (backgroundColor != strokeColor) {
        drawable.setStroke(dip(1), strokeColor)
    }
    this.backgroundDrawable = drawable
}

fun Context.putPreference(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
    action.invoke(editor)
    // commit writes synchronously and its returned status is discarded, while apply queues the
    // write in the background.
    if (commit) editor.commit() else editor.apply()
}

fun Context.getPreferenceString(key: String, defaultValue: String? = null): String? {
    return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defaultValue)
}

fun Context.getPreferenceBoolean(key: String, defaultValue: Boolean = false): Boolean? {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defaultValue)
}

fun getIMEI(context: Context): String {
    return _Systems.getUUID(context)
}

fun List<Any>.toJson(): String {
    return Gson().toJson(this)
}

fun Any.toJsonString(): String {
    return Gson().toJson(this)
}

fun <T> String.toJsonArray(clazz: Class<T>): MutableList<T> {
    // The ArrayList type parameterized with clazz makes Gson build each element as clazz.
    val type: Type = `$Gson$Types`.newParameterizedTypeWithOwner(null, ArrayList::class.java, clazz)
    return Gson().fromJson(this, type)
}

fun String.formatDecimals(): String {
    return _Doubles.format(this.toDouble(), 2, false)
}

fun Double.formatDecimals(): String {
    return _Doubles.format(this, 2, false)
}

// The pair array is handed over as a single extra argument
fun <T : Any> LoadData<T>.refreshDataForExtra(vararg pairs: Pair<String, Any?>, onComplete: () -> Unit) {
    this._refreshDataWithExtra(onComplete, pairs)
}

fun <T : Any> LoadData<T>.refreshDataForExtra(map: Map<String, Any?>, vararg pairs: Pair<String, Any?>, onComplete: () -> Unit) {
    // The map becomes the first argument and each pair follows as its own separate argument.
    this._refreshDataWithExtra(onComplete, map, *pairs)
}

fun <T : Any> refreshDataForExtra(loadData: LoadData<T>, vararg params: Any, onComplete: () -> Unit) {
    loadData._refreshDataWithExtra(onComplete, *params)
}

fun <T : Any> List<T>.letItem(index: Int, action: (T) -> Unit) {
    if (this.isEmpty()) return
    // An index at or beyond size skips the action; for example, with size 3 and index 3 nothing
    // runs.
    if (index > size - 1) return
    action.invoke(this.get(index))
}

fun <T : Any> Any?.fromArrToObject(cls: Class<T>): T? {
    if (this == null) return null
    // JSONArray input gives null; only a non-empty Map is converted, by writing it to JSON and
    // parsing that into cls.
    if (this is JSONArray) return null
    if (this is Map<*, *>) {
        if (this.isEmpty()) return null
        val gson = Gson()
        return gson.fromJson(gson.toJson(this), cls)
    }
    return null
}

fun <T : Any> Any.fromArrToList(cls: Class<T> = String::class.java as Class<T>): List<T>? {
    val ts = ArrayList<T>()
    if (this is JSONArray) {
        val gson = Gson()
        val length = this.length()
        if (length > 0) {
            // Each element is turned into text with toString and then parsed into cls.
            for (i in 0 until length) ts.add(gson.fromJson(this.get(i).toString(), cls))
        }
        return ts
    }
    if (this is List<*>) {
        val gson = Gson()
        val length = this.size
        if (length > 0) {
            // Each element is serialized with Gson and parsed back, which turns map-shaped
            // elements into cls objects.
            for (i in 0 until length) ts.add(gson.fromJson(gson.toJson(this.get(i)), cls))
        }
        return ts
    }
    // Any input that is neither a JSONArray nor a List gives null, while an empty array or list
    // gives an empty list.
    return null
}
