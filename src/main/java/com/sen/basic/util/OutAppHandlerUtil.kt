/*
 * Posts through a new main-looper Handler, so the runnable runs later even when called from the
 * main thread.
 */
package com.sen.basic.util

import android.os.Handler
import android.os.Looper

object OutAppHandlerUtil {
    /**
     * Posts the runnable to the main thread.
     */
    fun runInMainTheard(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
