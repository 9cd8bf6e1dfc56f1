package com.solvotra.qwapp.tools

import android.content.Context
import android.preference.PreferenceManager

import com.solvotra.qwapp._app

import kotlin.reflect.KProperty

class BooleanAttr(private val defaultValue: Boolean = false) {

    var value: Boolean? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
        if (value == null) {
            val context = _app as Context
            value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(thisRef?.javaClass?.name + "_" + property.name, defaultValue)
        }
        return value!!
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        this.value = value
        val context = _app as Context
        PreferenceManager.getDefaultSharedPreferences(context).edit().also {
            it.putBoolean(thisRef?.javaClass?.name + "_" + property.name, value)
        }.apply()
    }
}
