/*
 * Persists a string-keyed map property as Gson JSON in the default shared preferences, keyed by
 * the owner's class name followed directly by the property name. The getter reads and parses once,
 * caches the result and falls back to an empty map. The setter writes JSON, or clears with null,
 * and then replaces the cache.
 */
package com.solvotra.qwapp.tools

import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvotra.qwapp._app

import kotlin.reflect.KProperty

/** clazz is the class of the values, which Gson cannot read from T at run time. */
class MapAttr<T>(val clazz: Class<T>) {

    var value: Map<String, T>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Map<String, T> {
        if (value == null) {
            val string = PreferenceManager.getDefaultSharedPreferences(_app)
                    .getString(thisRef?.javaClass?.name + property.name, null)
            if (string != null) {
                try {
                    value = Gson().fromJson(
                            string, TypeToken.getParameterized(Map::class.java, String::class.java, clazz).type)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        // This runs when nothing is stored or the JSON did not parse; the empty map is cached but
        // not written back.
        if (value == null) {
            value = mutableMapOf<String, T>()
        }
        return value!!
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Map<String, T>?) {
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
