/*
 * One private preferences file holds every value: put chooses the setter by the value's runtime
 * type and get chooses the getter by the default's type, so a read must pass a default of the
 * stored type.
 */
package com.sen.basic.util

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences helper: values are stored and read by their type.
 */
object SPUtils {
    private const val FILE_NAME = "zxws_sp"

    /**
     * A null context fails here with a NullPointerException, for every method.
     */
    private fun sp(context: Context?): SharedPreferences =
        context!!.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun put(context: Context?, key: String, value: Any?) {
        val editor = sp(context).edit()
        // Values of any other type, null included, match no branch, so apply runs with nothing
        // written.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
        }
        editor.apply()
    }

    /**
     * Returns the stored value of the default's type, or the default when the key is unset.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(context: Context?, key: String, default: T): T {
        val sp = sp(context)
        // Reading a key with a default of another type than the one stored makes SharedPreferences
        // throw ClassCastException.
        return when (default) {
            is String -> sp.getString(key, default)
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            is Set<*> -> sp.getStringSet(key, default as Set<String>)
            else -> default
        } as T
    }

    fun remove(context: Context?, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
