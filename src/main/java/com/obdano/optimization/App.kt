/*
 * Asks the device for its OAID at start, stores a non-empty answer under zxwsuser_oaid, and opens
 * the upload gate whether or not one came.
 */
package com.obdano.optimization

import com.obdano.optimization.logreport.LogReportManager
import com.sen.basic.base.BaseApplication
import com.sen.basic.util.SPUtils
import stubs.DeviceOaid

class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // Events wait for the device's OAID answer; once it is in, the upload gate opens.
        DeviceOaid.request(this) { oaid ->
            if (!oaid.isNullOrEmpty()) SPUtils.put(this, "zxwsuser_oaid", oaid)
            LogReportManager.getUserOaidFinish = true
        }
    }
}
