/*
 * Backs a Boolean property with the default shared preferences. It reads the value once, under the
 * key made of the owner's class name, an underscore and the property name, and then serves the
 * cached value.
 */
package com.solvotra.qwapp.tools

import android.preference.PreferenceManager

import com.solvotra.qwapp._app

import kotlin.reflect.KProperty

class BooleanAttr(private val defaultValue: Boolean = false) {

    var value: Boolean? = null

    /**
     * Example: property seen in class a.B reads key "a.B_seen", and a null owner gives
     * "null_seen".
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
        if (value == null) {
            value = PreferenceManager.getDefaultSharedPreferences(_app)
                    .getBoolean(thisRef?.javaClass?.name + "_" + property.name, defaultValue)
        }
        return value!!
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        this.value = value
        PreferenceManager.getDefaultSharedPreferences(_app).edit().also {
            it.putBoolean(thisRef?.javaClass?.name + "_" + property.name, value)
        }.apply()
    }
}
