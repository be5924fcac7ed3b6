/*
 * Wraps one native-ad load with its reporting: a trigger event goes out before the request, then
 * either a fail event or load and show events, and every tap on the shown view sends a click
 * event.
 */
package com.obdano.optimization.ad

import android.app.Activity
import android.view.ViewGroup
import com.obdano.optimization.logreport.LogAdType
import com.obdano.optimization.logreport.LogReportManager
import stubs.AdNetwork

object AppAdManager {
    /**
     * Loads a native ad for the placement into the container. Shown: onShow; failed: onFail.
     * Trigger, load, show, click and fail are reported as ad events.
     */
    fun showMatchNativeAd(
        container: ViewGroup,
        activity: Activity,
        logAdType: LogAdType,
        onShow: () -> Unit,
        onFail: () -> Unit
    ) {
        val adId = logAdType.adcode
        LogReportManager.sendAdEvent(logAdType, LogReportManager.adTrigger, logAdType.adtype, adId)
        // A null view is the only failure path; its error goes into the fail event before onFail
        // runs.
        AdNetwork.loadNativeAd(activity, adId) { adView, error ->
            if (adView == null) {
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adFail, logAdType.adtype, adId, error)
                onFail()
            } else {
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adLoad, logAdType.adtype, adId)
                // Emptying the container first keeps a reused container to a single ad.
                container.removeAllViews()
                container.addView(adView)
                LogReportManager.sendAdEvent(logAdType, LogReportManager.adShow, logAdType.adtype, adId)
                adView.setOnClickListener {
                    LogReportManager.sendAdEvent(logAdType, LogReportManager.adClick, logAdType.adtype, adId)
                }
                onShow()
            }
        }
    }
}
