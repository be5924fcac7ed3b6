/*
 * Stores itself as a static context in onCreate, so context stays null until the application has
 * been created.
 */
package com.sen.basic.base

import android.app.Application
import android.content.Context

/**
 * Base Application: keeps the application context for code that has none of its own.
 */
open class BaseApplication : Application() {
    companion object {
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = this
    }
}
