/*
 * Thin wrappers over android.util.Log that keep the level in the method name.
 */
package com.sen.basic.util

import android.util.Log

object LgUtil {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
