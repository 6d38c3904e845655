package com.fentavio.peltedor.data.managers.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * One of the component's preference files.
 */
internal open class LocalStorage(context: Context, name: String = "stryly-local-storage") {
    val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(key: String): Any? = preferences.all[key]

    fun set(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}

/**
 * The A/B sets the list service put the user in, by token, as "key-value/key-value/".
 */
internal class AbSetStorage(context: Context, name: String) : LocalStorage(context, name) {
    fun writeAttributes(peltedorId: String, attributes: String) {
        set(peltedorId, attributes)
    }
}
