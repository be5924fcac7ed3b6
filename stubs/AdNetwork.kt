/*
 * Stand-in for the outside ad and content network, which can't be had here; compiled into the app.
 * A native ad is a plain placeholder view (one solid shape with the word 广告); a channel feed is a
 * plain view naming its channel.
 */
package stubs

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * Builds fixed-text TextView placeholders for ads and feeds; loadNativeAd posts its answer to the
 * main looper and fails only when the activity is finishing.
 */
object AdNetwork {
    /**
     * Loads a native ad for the placement and answers on the main thread: the ad's view, or null
     * and the reason when the activity is already finishing.
     */
    fun loadNativeAd(activity: Activity, placementId: String, listener: (View?, String?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing) {
                listener(null, "activity finishing, no ad for $placementId")
            } else {
                listener(placeholder(activity, "广告", "#FFB74D"), null)
            }
        }
    }

    fun feedView(context: Context, channel: Int): View = placeholder(context, "频道 $channel 资讯", "#E0E0E0")

    private fun placeholder(context: Context, text: String, color: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        minHeight = 240
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.parseColor(color))
    }
}
