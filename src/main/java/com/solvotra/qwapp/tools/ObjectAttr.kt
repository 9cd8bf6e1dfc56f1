/*
 * Persists a nullable object property as Gson JSON in the default shared preferences, under the
 * owner's class name joined directly to the property name, and caches what it reads or writes.
 */
package com.solvotra.qwapp.tools

import android.preference.PreferenceManager

import com.google.gson.Gson
import com.solvotra.qwapp._app

import kotlin.reflect.KProperty

class ObjectAttr<T>(val clazz: Class<T>) {

    var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        // A null cache is re-read on each get, so an absent key or unparsable JSON goes back to
        // preferences every time and returns null.
        if (value == null) {
            val string = PreferenceManager.getDefaultSharedPreferences(_app)
                    .getString(thisRef?.javaClass?.name + property.name, null)
            if (string != null) {
                try {
                    value = Gson().fromJson(string, clazz)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        return value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        PreferenceManager.getDefaultSharedPreferences(_app).edit().also {
            if (value == null) {
                it.putString(thisRef?.javaClass?.name + property.name, null)
            } else {
                it.putString(thisRef?.javaClass?.name + property.name, Gson().toJson(value))
            }
        }.apply()
        this.value = value
    }
}
