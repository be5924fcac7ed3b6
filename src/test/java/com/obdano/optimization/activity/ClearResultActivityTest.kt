/*
 * Exercises ClearResultActivity through Robolectric: each test launches it with intent extras,
 * reads texts and visibilities by view id, and checks side effects in the preference queues, in
 * started intents or, for the ad upload, in requests to a MockWebServer.
 */
package com.obdano.optimization.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.obdano.optimization.R
import com.obdano.optimization.ad.AppAdManager
import com.obdano.optimization.fragment.InfoChildFragment
import com.obdano.optimization.logreport.LogAdType
import com.sen.basic.constants.Constants
import com.sen.basic.util.SPUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClearResultActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Extras are typed by value: a Long goes in as a Long and anything else is cast to Int, so
     * other types throw ClassCastException; the idle lets posted work finish before the
     * assertions.
     */
    private fun launch(vararg extras: Pair<String, Any>): ClearResultActivity {
        val intent = Intent(app, ClearResultActivity::class.java)
        for ((key, value) in extras) {
            if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value as Int)
        }
        val activity = Robolectric.buildActivity(ClearResultActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun ClearResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The inner event queue as stored JSON text, or an empty string when nothing is queued.
     */
    private fun innerQueue() = SPUtils.get(app, "zxwslog_crash_inner", "")

    // The result per type.
    @Test
    fun resultTextPerType() {
        // Without extras the screen still opens and shows its default title.
        var screen = launch()
        assertEquals("垃圾清理", screen.text(R.id.tvToolBarName))

        // 1048576 bytes is 1024 × 1024, which formats as 1.00MB, the figure the result text must
        // contain.
        screen = launch("type" to 0, "number" to 1048576L)
        assertEquals("已清理1.00MB空间", screen.text(R.id.tvSuccessResultContent))
        assertEquals("立即加速", screen.text(R.id.tvSuccessResultBottomButton))
        // Junk clean also records status 2 and a nonzero clean time under the garbage-removal
        // keys.
        assertEquals(2, SPUtils.get<Int>(app, "zxwsgarbage_removal_status", 0))
        assertTrue(SPUtils.get(app, "zxwsgarbage_removal_time", 0L) > 0)

        // Type 8 reads random too: with 5 the text must show 12MB, and this type hides the
        // follow-up bar.
        screen = launch("type" to 8, "random" to 5)
        assertEquals("微信专清", screen.text(R.id.tvToolBarName))
        assertEquals("12MB微信垃圾已清理", screen.text(R.id.tvSuccessResultContent))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llSuccessResultBottom).visibility)

        screen = launch("type" to 9)
        assertEquals("清理结果", screen.text(R.id.tvToolBarName))
        assertEquals("清理完成", screen.text(R.id.tvSuccessResultContent))
    }

    @Test
    fun speedResultSendsOneEventForSuperType() {
        // superType 1 selects A0201 alone; without it the speed result queues A0202 and A0203
        // instead.
        launch("type" to 2, "superType" to 1)
        assertTrue(innerQueue().contains("A0201"))
        assertFalse(innerQueue().contains("A0202"))

        // Clearing the queue between launches keeps the second set of checks from seeing the first
        // launch's event.
        SPUtils.remove(app, "zxwslog_crash_inner")
        val screen = launch("type" to 2)
        assertEquals("手机已加速", screen.text(R.id.tvSuccessResultContent))
        assertFalse(innerQueue().contains("A0201"))
        assertTrue(innerQueue().contains("A0202") && innerQueue().contains("A0203"))
    }

    @Test
    fun backArrowCloses() {
        val screen = launch("type" to 3)
        screen.findViewById<View>(R.id.ivToolBarBack).performClick()
        assertTrue(screen.isFinishing)
    }

    // The follow-up bar chains junk clean -> acceleration -> cooling -> power saving.
    @Test
    fun followUpBarOpensNextFeature() {
        // Keys are result types and values the feature the bar must open next; every click must
        // also finish the result screen.
        val chain = mapOf(
            0 to AccelerationActivity::class.java,
            2 to CoolingActivity::class.java,
            1 to PowerSavingActivity::class.java
        )
        for ((type, feature) in chain) {
            val screen = launch("type" to type)
            screen.findViewById<View>(R.id.llSuccessResultBottom).performClick()
            assertEquals(feature.name, shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
        }
        // This half closes the loop: each feature screen restarts ClearResultActivity with its own
        // type and finishes.
        val results = mapOf(
            AccelerationActivity::class.java to 2,
            CoolingActivity::class.java to 1,
            PowerSavingActivity::class.java to 7
        )
        for ((feature, type) in results) {
            // Built with no intent extras, so the type comes from the feature activity itself.
            val activity = Robolectric.buildActivity(feature).setup().get()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(ClearResultActivity::class.java.name, next.component!!.className)
            assertEquals(type, next.getIntExtra("type", -1))
            assertTrue(activity.isFinishing)
        }
    }

    // The native ad and its events.
    @Test
    fun nativeAdShownWithEvents() {
        // Only one answer is queued, because only the upload triggered by the show event is
        // expected to reach the server.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{\"code\":200,\"msg\":\"ok\"}"))
        // Pointing LOG_BASE_URL at the mock server makes ApiModel build a fresh client for it.
        Constants.LOG_BASE_URL = server.url("/").toString()
        try {
            val screen = launch("type" to 5)
            val container = screen.findViewById<FrameLayout>(R.id.flSuccessResultAd)
            assertEquals("广告", (container.getChildAt(0) as TextView).text)
            // The show event uploads the ad queue at once: trigger, load and show.
            val body = URLDecoder.decode(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8(), "UTF-8")
            // Only ad event codes, B followed by digits, are collected in body order: trigger,
            // load, show.
            val types = Regex("\"type\":\"(B\\d+)\"").findAll(body).map { it.groupValues[1] }.toList()
            assertEquals(listOf("B0101", "B0106", "B0102"), types)
            // The click event is queued and not sent, so it must turn up in the stored ad queue.
            container.getChildAt(0).performClick()
            assertTrue(SPUtils.get(app, "zxwslog_crash_ad", "").contains("B0103"))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun failedAdHidesItsContainer() {
        val screen = launch()
        // With the screen already finishing, the test expects this load to fail, HideAdOnAdFail to
        // hide the container and the fail event to be queued as B0105.
        screen.finish()
        val container = screen.findViewById<FrameLayout>(R.id.flSuccessResultAd)
        AppAdManager.showMatchNativeAd(
            container, screen, LogAdType.INAPP_SY_SPEED_SHOW_AD,
            screen.ShowInfoOnAdShow(), screen.HideAdOnAdFail()
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, container.visibility)
        assertTrue(SPUtils.get(app, "zxwslog_crash_ad", "").contains("B0105"))
    }

    // Six channel tabs over their feeds.
    @Test
    fun infoTabsShowSixChannels() {
        val screen = launch()
        val tabs = screen.findViewById<TabLayout>(R.id.tabSuccessResultInfo)
        assertEquals(View.VISIBLE, tabs.visibility)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("推荐", "娱乐", "体育", "财经", "汽车", "本地"), titles)
        val pager = screen.findViewById<ViewPager2>(R.id.vpSuccessResultInfo)
        // Selecting a tab must move the pager; FragmentStateAdapter tags fragments f plus the item
        // id, which here is the position, and page n must carry channel n+1.
        for (page in 0 until 6) {
            tabs.getTabAt(page)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            val fragment = screen.supportFragmentManager.findFragmentByTag("f$page") as InfoChildFragment
            assertEquals(page + 1, fragment.requireArguments().getInt("channel"))
            assertEquals("频道 ${page + 1} 资讯", ((fragment.view as FrameLayout).getChildAt(0) as TextView).text)
            assertEquals(page, pager.currentItem)
        }
    }

    @Test
    fun setWebViewAppliesSettingsAndLoads() {
        val screen = launch()
        // setWebView must turn on JavaScript and DOM storage and load the given URL, which
        // Robolectric records as the last one loaded.
        screen.setWebView("https://example.com/news")
        val webView = screen.findViewById<WebView>(R.id.wvSuccessResult)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("https://example.com/news", shadowOf(webView).lastLoadedUrl)
    }
}
