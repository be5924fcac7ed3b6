/*
 * Walks the app from its launcher intent inside Robolectric: the launcher class is loaded by name
 * and built through setup, screens are read by view id, and the stored event queues show
 * afterwards whether the uploads got through.
 */
package com.obdano.optimization

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.obdano.optimization.logreport.LogReportManager
import com.sen.basic.util.SPUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as its launcher does, with extras from -Dtype, -Dnumber, -DsuperType and -Drandom,
 * and prints what the result screen shows. -Dtap=true taps the follow-up bar and prints the screen
 * that the chain ends in. Then the main looper runs past the 10 s upload timer, so the queued
 * events reach the log server. Run through `mvn test -Dtest=AppStart`; surefire's default includes
 * skip it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        for (key in listOf("type", "superType", "random")) {
            // An extra is added only when its property is set, as an Int; a value that is not a
            // number throws NumberFormatException here.
            System.getProperty(key)?.let { intent.putExtra(key, it.toInt()) }
        }
        // number goes in as a Long, the same way the result screen's tests pass it.
        System.getProperty("number")?.let { intent.putExtra("number", it.toLong()) }
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup takes the activity through create, start and resume; the idle after it runs work
        // posted to the main looper during startup.
        var screen: Activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(screen)
        if (System.getProperty("tap") == "true") {
            screen.findViewById<View>(R.id.llSuccessResultBottom).performClick()
            // Each started intent is built in turn and asked for what it starts, so screens that
            // open another and finish are followed through to the last one.
            while (true) {
                val next = shadowOf(screen).nextStartedActivity ?: break
                println("tap: opens ${next.component!!.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                screen = Robolectric.buildActivity(cls, next).setup().get()
            }
            shadowOf(Looper.getMainLooper()).idle()
            show(screen)
        }
        // Eleven seconds of looper time passes the 10 s upload timer; the sleeps that follow give
        // the network thread real time, and each idle delivers any answer it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An empty queue key means everything queued was sent and accepted; the reporter tests
        // show that a failed batch is put back.
        val left = listOf("zxwslog_crash_inner", "zxwslog_crash_ad").map { SPUtils.get(app, it, "") }
        println("events: ${if (left.all { it.isEmpty() }) "all sent to the log server" else "still queued (log server not reached): $left"}")
        println("oaid gate open: ${LogReportManager.getUserOaidFinish}")
    }

    private fun show(screen: Activity) {
        fun text(id: Int) = screen.findViewById<TextView>(id).text
        println("title: ${text(R.id.tvToolBarName)}")
        println("result: ${text(R.id.tvSuccessResultContent)}")
        if (screen.findViewById<View>(R.id.llSuccessResultBottom).visibility == View.VISIBLE) {
            println("bar: ${text(R.id.tvSuccessResultBottom)} / ${text(R.id.tvSuccessResultBottomButton)}")
        } else {
            println("bar: hidden")
        }
        val ad = screen.findViewById<FrameLayout>(R.id.flSuccessResultAd)
        // The ad counts as shown only when its container is visible and holds a child, and that
        // first child is read as a TextView.
        val shown = ad.visibility == View.VISIBLE && ad.childCount > 0
        println("ad: ${if (shown) "shown (${(ad.getChildAt(0) as TextView).text})" else "none"}")
        val tabs = screen.findViewById<TabLayout>(R.id.tabSuccessResultInfo)
        println("tabs: ${(0 until tabs.tabCount).joinToString(" ") { tabs.getTabAt(it)!!.text.toString() }}")
    }
}
