/*
 * Backs a nullable String property with the default shared preferences under the key of class
 * name, underscore and property name, reading once and caching the value.
 */
package com.solvotra.qwapp.tools

import android.preference.PreferenceManager

import com.solvotra.qwapp._app

import kotlin.reflect.KProperty

class StringAttr(private val defaultValue: String? = null) {

    var value: String? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        // A stored null, or a missing key with a null default, leaves the cache null, so later
        // gets read preferences again.
        if (value == null) {
            value = PreferenceManager.getDefaultSharedPreferences(_app)
                    .getString(thisRef?.javaClass?.name + "_" + property.name, defaultValue)
        }
        return value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        // An unread cache is null too, so clearing with null is always stored.
        if (value != null && this.value == value) return
        this.value = value
        PreferenceManager.getDefaultSharedPreferences(_app).edit().also {
            it.putString(thisRef?.javaClass?.name + "_" + property.name, value)
        }.apply()
    }
}
