/*
 * Drives LogReportManager against a MockWebServer: events are queued as JSON arrays in preferences
 * under zxwslog_crash_inner and zxwslog_crash_ad, the main looper's fake clock fires the 10 s
 * timer, and requests are decoded from their form bodies to check what was sent and what stayed
 * queued.
 */
package com.obdano.optimization.logreport

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.obdano.optimization.App
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.util.SPUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogReportManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Every test's uploads go to this test's server, since ApiModel rebuilds its client when
        // this setting changes.
        Constants.LOG_BASE_URL = server.url("/").toString()
        // LogReportManager outlives a test: each test starts with no timer and no alive report.
        for (field in listOf("mCrashTimer", "lastUpTime")) {
            // Reflection reaches the manager's static fields by name, so renaming mCrashTimer or
            // lastUpTime breaks every test here.
            LogReportManager::class.java.getDeclaredField(field).apply { isAccessible = true }
                .set(null, if (field == "lastUpTime") 0L else null)
        }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun ok() = server.enqueue(MockResponse().setBody("{\"code\":200,\"msg\":\"took\"}"))

    private fun queue(name: String) = SPUtils.get(app, "zxwslog_crash_$name", "")

    /**
     * Each queue entry is itself a JSON string, so the array is read as strings and each one is
     * parsed again; an empty queue reads as no events.
     */
    private fun events(name: String) = JSON.parseArray(queue(name).ifEmpty { "[]" }, String::class.java).map { JSON.parseObject(it) }

    /**
     * Form bodies are split on & and =, and each value is URL-decoded into the field map the
     * manager posted.
     */
    private fun fields(request: RecordedRequest) = request.body.readUtf8().split("&").associate {
        val (key, value) = it.split("=")
        key to URLDecoder.decode(value, "UTF-8")
    }

    private fun take() = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** Runs the main looper until [done], for answers that arrive from the network. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 250 rounds of 20 ms, about five seconds, so an answer that never comes fails the
        // next assertion rather than hanging.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun tenSeconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    // Inner events wait for the timer and the oaid gate.
    @Test
    fun innerEventSentByTimerOnceGateOpen() {
        ok()
        SPUtils.put(app, "zxwsuser_token", "tk")
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        assertEquals("A0601", events("inner").single()["ocode"])
        tenSeconds()
        val request = take()
        assertEquals("/log/inner", request.path)
        val sent = fields(request)
        assertEquals("tk", sent["token"])
        assertEquals("A0601", JSON.parseArray(sent["json"]).getJSONObject(0)["ocode"])
        assertEquals("", queue("inner"))
    }

    @Test
    fun closedGateKeepsEventsUntilOutEvent() {
        // With the gate shut the timer sends nothing, but an out event makes the next timer send
        // the whole queue, both events.
        LogReportManager.getUserOaidFinish = false
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        tenSeconds()
        assertEquals(0, server.requestCount)
        assertEquals(1, events("inner").size)

        ok()
        LogReportManager.sendOutInnerEvent(LogInnerType.K_ALIVE)
        tenSeconds()
        assertEquals(2, JSON.parseArray(fields(take())["json"]).size)
    }

    @Test
    fun failedUploadPutsBatchBack() {
        // The 500 answer comes back through the network thread, so the test polls until the batch
        // is back in the queue.
        server.enqueue(MockResponse().setResponseCode(500))
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        tenSeconds()
        take()
        idleUntil { queue("inner").isNotEmpty() }
        assertEquals("A0601", events("inner").single()["ocode"])
    }

    // A show event sends the whole ad queue at once; others wait for the timer.
    @Test
    fun adShowSendsWholeAdQueue() {
        ok()
        val type = LogAdType.INAPP_SY_SPEED_SHOW_AD
        // The trigger alone uploads nothing even after idling; the show that follows sends trigger
        // and show together and empties the queue.
        LogReportManager.sendAdEvent(type, LogReportManager.adTrigger, "native", "p1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, server.requestCount)
        LogReportManager.sendAdEvent(type, LogReportManager.adShow, "native", "p1")
        val request = take()
        assertEquals("/log/ad", request.path)
        val sent = JSON.parseArray(fields(request)["json"])
        assertEquals(listOf("B0101", "B0102"), sent.map { (it as Map<*, *>)["type"] })
        assertEquals("", queue("ad"))
    }

    // Both queues go now, gate or not.
    @Test
    fun refreshSendsBothQueuesWithGateClosed() {
        // refreshCrashData sends both queues at once with the gate shut; one answer is queued per
        // path, and the order of the two requests is not fixed.
        LogReportManager.getUserOaidFinish = false
        ok()
        ok()
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        LogReportManager.sendAdEvent(LogAdType.INAPP_SY_SPEED_SHOW_AD, LogReportManager.adClick, "native", "p1")
        LogReportManager.refreshCrashData(app)
        assertEquals(setOf("/log/inner", "/log/ad"), setOf(take().path, take().path))
    }

    // At most one alive event per interval.
    @Test
    fun aliveOncePerInterval() {
        // alive_time is the interval; the second call within it queues nothing, and the event's
        // data records the interval.
        SPUtils.put(app, "alive_time", 30)
        LogReportManager.upAlive(app)
        LogReportManager.upAlive(app)
        val alive = events("inner").single()
        assertEquals("K0101", alive["ocode"])
        assertEquals(30, JSON.parseObject(alive.getString("data"))["interval"])
    }

    // The two calls to the log server.
    @Test
    fun reportCallsAnswerWithServerBean() {
        ok()
        var answer: BaseBean? = null
        // The answer reaches the subscriber through the main looper, so the test polls it before
        // reading the server's message.
        LogReportManager.reportAdLog(mapOf("json" to "[]", "token" to "t")).subscribe { answer = it }
        idleUntil { answer != null }
        assertEquals("took", answer!!.msg)
        val request = take()
        assertEquals("/log/ad", request.path)
        assertEquals(mapOf("json" to "[]", "token" to "t"), fields(request))
    }

    // The app's start opens the gate once the device has answered (no OAID here).
    @Test
    fun appStartOpensGate() {
        // Shutting the gate first shows that onCreate, run again below, opens it even when the
        // device gives no OAID.
        LogReportManager.getUserOaidFinish = false
        (app as App).onCreate()
        assertTrue(LogReportManager.getUserOaidFinish)
        assertEquals("", SPUtils.get(app, "zxwsuser_oaid", ""))
    }

    @Test
    fun innerEventJsonRules() {
        // Three shapes: a JSON object is merged with first:1, other text is kept as is, and the
        // video overload puts its group and times in top-level fields with data holding only
        // first:1.
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW, "{\"a\":2}")
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW, "plain")
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW, "g1", 30, 12)
        val (merged, plain, video) = events("inner")
        assertEquals(listOf(1, 2, 3), listOf(merged["seq"], plain["seq"], video["seq"]))
        assertEquals(mapOf("a" to 2, "first" to 1), JSON.parseObject(merged.getString("data")))
        assertEquals("plain", plain["data"])
        assertEquals(listOf("g1", 30, 12), listOf(video["videogroupid"], video["videotime"], video["videopaytime"]))
        assertEquals("{\"first\":1}", video["data"])
    }

    @Test
    fun adEventJsonRules() {
        val type = LogAdType.INAPP_SY_SPEED_SHOW_AD
        // The inner event queued first does not advance the ad seq: ad events count from 1 on
        // their own.
        LogReportManager.sendInnerEvent(LogInnerType.INAPP_SAVE_OVER_SHOW)
        LogReportManager.sendAdEvent(type, LogReportManager.adClick, "native", "p1")
        // userkey appears only once zxwsuser_uid is set; the taskId argument is merged into data
        // next to first:1, and a null error leaves aderror null or absent.
        SPUtils.put(app, "zxwsuser_uid", "u1")
        LogReportManager.sendAdEvent(type, LogReportManager.adClick, "native", "p1", null, "t9")
        val (first, second) = events("ad")
        assertEquals(listOf(1, 2), listOf(first["seq"], second["seq"]))
        // ecpm defaults to 0, and the placement id passed in is stored as toponplacementid, apart
        // from the enum's adcode.
        assertEquals(listOf("C0101", "p1", 0), listOf(first["adcode"], first["toponplacementid"], first["ecpm"]))
        assertFalse(first.containsKey("userkey"))
        assertEquals("u1", second["userkey"])
        assertEquals(mapOf("first" to 1, "taskId" to "t9"), JSON.parseObject(second.getString("data")))
        assertNull(second["aderror"])
    }
}
