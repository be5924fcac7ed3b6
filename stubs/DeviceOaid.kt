/*
 * Stand-in for the device's OAID service, which can't be had here: this device gives no OAID.
 */
package stubs

import android.content.Context

/**
 * Always answers null at once, on the caller's thread.
 */
object DeviceOaid {
    /**
     * Asks the device for its OAID; the listener gets it, or null when the device gives none.
     */
    fun request(context: Context, listener: (String?) -> Unit) {
        listener(null)
    }
}
