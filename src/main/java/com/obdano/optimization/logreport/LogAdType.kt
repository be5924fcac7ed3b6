/*
 * Each constant is one ad placement; AppAdManager uses adcode as the ad id.
 */
package com.obdano.optimization.logreport

/**
 * Ad placements: adcode is the placement's code, adtype the kind of ad.
 */
enum class LogAdType(val adcode: String, val adtype: String) {
    INAPP_SY_SPEED_SHOW_AD("C0101", "native")
}
