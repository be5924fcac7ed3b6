/*
 * Records in-app and ad analytics events as JSON strings, queues them in local storage through
 * SPUtils, and uploads the queues in batches to two endpoints reached through ApiModel. The public
 * send methods set the shared canSkipOaid flag, build an event with toInnerJson or toAdJson (each
 * stamping a persisted, incrementing seq), and append it to a stored JSON list. Most events then
 * start one shared, self-restarting 10-second timer, while ad events whose type equals adShow try
 * an upload at once. The timer and the show path upload only when the oaid gate passes:
 * canSkipOaid, getUserOaidFinish, or a non-empty stored oaid. A batch upload removes the stored
 * list before sending and merges the batch back on failure; in-flight requests are held in
 * mCompositeSubscription until each ends.
 */
package com.obdano.optimization.logreport

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.net.ScheTransFormer
import com.sen.basic.util.JsonUtil
import com.sen.basic.util.LgUtil
import com.sen.basic.util.OutAppHandlerUtil
import com.sen.basic.util.SPUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import net.ApiModel

/**
 * ClassName:      LogReportManager
 * Description:     埋点上报工具类
 */
object LogReportManager {
    /**
     * Serializes the queued events as a JSON array of strings and reads them back with a TypeToken
     * list type, so every stored queue is one JSON string holding a list of event JSON strings.
     */
    private val mGson: Gson = Gson()

    /**
     * Held only in memory, so it is 0 after each process start and the first upAlive call of a
     * process always passes the interval check.
     */
    private var lastUpTime: Long = 0

    /**
     * Executor for the delayed save tasks.
     */
    private val sService = SingleLineUtil.instance.getSingle()

    /**
     * Uploads in flight. Each one removes itself once it ends.
     */
    val mCompositeSubscription: CompositeDisposable = CompositeDisposable()

    /**
     * -----------------------内部埋点start--------------
     */
     const val adTrigger = "B0101" // 广告触发

     /**
      * reportAdLog compares its type argument, not the LogAdType, against this value; an event
      * whose type matches skips the timer and may be uploaded right away.
      */
     const val adShow = "B0102" // 广告展示

     const val adClick = "B0103" // 广告点击

     const val adFail = "B0105" // 广告加载-系统加载失败

     const val adLoad = "B0106" // 广告加载成功

    /**
     * 为true时可以直接上报埋点数据
     */
    var getUserOaidFinish = false

    /**
     * 为true时立即上报 不需要等待oaid的获取
     */
    var canSkipOaid = false

    /**
     * Created once by startCrashTimer and restarted from its own onFinish, so it fires about every
     * 10 seconds for the rest of the process.
     */
    private var mCrashTimer: CountDownTimer? = null

    private var mTimer: CountDownTimer? = null

    //内部类型 是否开启闪退拦截
    private val isCrash = true

    //广告类型 是否开启闪退拦截
    private val isAdCrash = true

    /**
     * Rotating counter shared by both ...New save methods: each call raises it and wraps it back
     * to 0 after 5, giving the sequence 1, 2, 3, 4, 5, 0, 1 and so on, which scales the delay in
     * the queued save task.
     */
    private var logNum = 0

    /**
     * 应用内埋点
     */
    @JvmStatic
    fun sendInnerEvent(logInnerType: LogInnerType?) {
        logInnerType?.let {
            // Each send overwrites the shared flag, so an ordinary in-app event turns off a skip
            // set earlier by sendOutInnerEvent; the timer reads whatever value is current when it
            // fires.
            canSkipOaid = false
            reportInnerLog(logInnerType, null)
        }
    }

    /***
     * 从其他应用导入直接上报不需要等待获取的信息参数
     *
     * @param logInnerType
     */
    @JvmStatic
    fun sendOutInnerEvent(logInnerType: LogInnerType?) {
        logInnerType?.let {
            // With the flag true the next gate check passes even when no oaid is known yet, until
            // another send method sets it back to false.
            canSkipOaid = true
            reportInnerLog(logInnerType, null)
        }
    }

    /**
     * 内部埋点 (非广告)带参数
     *
     * @param logInnerType
     * @param data
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, data: String?) {
        logInnerType?.let {
            // The data string is expected to be JSON; toInnerJson merges a first marker into it
            // when it parses as a map and otherwise passes it through as given.
            canSkipOaid = false
            reportInnerLog(logInnerType, data)
        }
    }

    /**
     * 视频埋点
     *
     * @param videogroupid 合集ID
     * @param videotime    单个视频总时长
     */
    fun sendInnerEvent(logInnerType: LogInnerType?, videogroupid: String, videotime: Int, videopaytime: Int) {
        logInnerType?.let {
            canSkipOaid = false
            // This path hands toInnerJson a null data, so once Constants.notFirst is true the
            // event carries no data field and only the video fields are added.
            reportInnerLog(logInnerType, videogroupid, videotime, videopaytime)
        }
    }

    /**
     * -----------------------内部埋点end--------------
     */
    /**
     * 广告发送日志埋点
     */
    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?) {
        logAdType?.let {
            canSkipOaid = false
            // adInfo, adError, ecpmInfo and showId are null here, so toAdJson takes its no-adInfo
            // branch and writes ecpm 0 with the given adType and adId.
            reportAdLog(logAdType, type, null, null, adType, adId, null, null, null, null)
        }
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?, taskId: String?) {
        logAdType?.let {
            canSkipOaid = false
            // data and taskId are both passed, so toAdJson merges taskId into the parsed data map;
            // if data does not parse as a map it is sent unchanged and taskId is dropped.
            reportAdLog(logAdType, type, null, null, adType, adId, data, taskId, null, null)
        }
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adType: String?, adId: String?, data: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(logAdType, type, null, null, adType, adId, data, null, null, null)
        }
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?, taskId: String?) {
        logAdType?.let {
            canSkipOaid = false
            // A non-null adInfo makes toAdJson skip the format, placement and ecpm fields, so
            // adType is not written; for example adInfo of any object plus adType "banner" yields
            // no toponadformat key.
            reportAdLog(logAdType, type, adInfo, null, adType, null, null, taskId, null, null)
        }
    }

    fun sendAdEvent(logAdType: LogAdType?, type: String?, adInfo: Any?, adType: String?) {
        logAdType?.let {
            canSkipOaid = false
            reportAdLog(logAdType, type, adInfo, null, adType, null, null, null, null, null)
        }
    }


//------------------/-----------------------内部数据上报------------------/-----------------------------/-----------------/

    /**
     * @desc 上报可变数据 内部数据
     */
    private fun reportInnerLog(logInnerType: LogInnerType, videogroupid: String, videotime: Int, videopaytime: Int) {
        // toInnerJson raises the persisted inner seq counter, so every call consumes a sequence
        // number even if the event is later lost.
        val eventJson = toInnerJson(logInnerType, null, videogroupid, videotime, videopaytime)
        // The event is appended to the stored list synchronously before the timer starts, so the
        // first tick that passes the gate sees it.
        saveInnerCrashLog(BaseApplication.context!!, eventJson)//存储记录记录
        startCrashTimer(BaseApplication.context!!) //开始计时
    }

    /**
     * @desc 上报可变数据 内部数据
     */
    private fun reportInnerLog(logInnerType: LogInnerType, data: String?) {
        val eventJson = toInnerJson(logInnerType, data, null, null, null)
        saveInnerCrashLog(BaseApplication.context!!, eventJson)//存储记录记录
        startCrashTimer(BaseApplication.context!!) //开始计时
    }

    private fun reportInnerLogNew(logInnerType: LogInnerType, data: String?) {
        // Unlike the string-list path, this builds a JSONObject and hands it to the set-based
        // saver, which stores it later on sService.
        val eventJson = toInnerJsonObject(logInnerType, data)
        saveInnerCrashLogNew(BaseApplication.context!!, eventJson.toString())//存储记录记录
        // The save above is only queued on sService, so this event is not necessarily stored yet
        // when the ad upload check runs.
        upAdDataIfGateOpen(BaseApplication.context!!) //上报广告日志
    }

    /**
     * @desc 上报可变数据 广告数据
     */
    private fun reportAdLogNew(logAdType: LogAdType,
                               type: String?, adInfo: Any?, adError: String?, adType: String?,
                               adId: String?, taskId: String?, ecpmInfo: Any?, showId: String?) {
        // Ad counterpart of reportInnerLogNew; the object is saved through the string-list saver
        // and then the ad queue is uploaded if the gate passes.
        val eventJson = toAdJsonObject(logAdType, type, adInfo, adError, adType, adId, taskId, ecpmInfo, showId)
        saveAdCrashLog(BaseApplication.context!!, eventJson.toString())//存储记录记录
        upAdDataIfGateOpen(BaseApplication.context!!) //上报广告日志
    }

    /**
     * @desc 上报可变数据 广告数据
     */
    private fun reportAdLog(logAdType: LogAdType,
                            type: String?, adInfo: Any?, adError: String?, adType: String?,
                            adId: String?, data: String?, taskId: String?, ecpmInfo: Any?, showId: String?) {
        // toAdJson raises the persisted ad seq counter before the event is stored.
        val eventJson = toAdJson(logAdType, type, adInfo, adError, adType, adId, data, taskId, ecpmInfo, showId)
        saveAdCrashLog(BaseApplication.context!!, eventJson)//存储记录
        // Show events are matched by the type string passed by the caller against the adShow code.
        if (adShow == type) {
            // Same gate as the timer: an explicit skip, a finished oaid lookup, or an oaid already
            // saved under zxwsuser_oaid.
            if (canSkipOaid || getUserOaidFinish || SPUtils.get(BaseApplication.context!!, "zxwsuser_oaid",
                            "").isNotEmpty()) {
                upAdCrashData(BaseApplication.context!!)// 直接上报
            }
            // Show events never start the timer here; if the gate is closed the event stays queued
            // until the timer, refreshCrashData or a later show event uploads the ad list.
            return
        }
        // Non-show ad events rely on the periodic flush; calling this when the timer already
        // exists does nothing.
        startCrashTimer(BaseApplication.context!!) // 开始计时
    }

    private fun startCrashTimer(context: Context) {
        // All timer setup runs inside the runnable handed to OutAppHandlerUtil.runInMainTheard,
        // and the null check makes the timer a single shared instance, so new events never reset
        // the 10-second cycle.
        OutAppHandlerUtil.runInMainTheard(Runnable {
            if (mCrashTimer == null) {
                // 10000 ms total with 1000 ms ticks; only onFinish does work, so the effective
                // period is about 10 seconds.
                mCrashTimer = object : CountDownTimer(10000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        // Restarting before the uploads keeps the cycle going even if an upload
                        // call below throws.
                        mCrashTimer!!.start()
                        //在已经存起来的日志内里尝试一下
                        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context,
                                        "zxwsuser_oaid", "").isNotEmpty()) {
                            upInnerCrashData(context)
                            upAdCrashData(context)
                        }
                    }
                }
                mCrashTimer!!.start() // 全局定时器开始
            }
        })
    }

    /**
     * Flushes both queues on demand with no oaid gate check, unlike the timer and the show path.
     */
    fun refreshCrashData(context: Context) {
        LgUtil.e("LogReportManager",
                "refreshCrashData")
        //在已经存起来的日志内里尝试一下
        upInnerCrashData(context)
        upAdCrashData(context)
    }

    /**
     * Uploads the whole stored ad list in one request. The key is removed before the request, so
     * nothing needs clearing on success and events saved meanwhile start a fresh list.
     */
    internal fun upAdCrashData(context: Context) {
        val array = JSONArray()
        // An empty string means nothing is queued and the method returns without a request.
        val savedCrashAdSet = SPUtils.get(BaseApplication.context, "zxwslog_crash_ad",
                "")
        if (savedCrashAdSet.isNotEmpty()) {
            val listType =
                    object : TypeToken<List<String?>?>() {}.type
            val stringCrashSet = JsonUtil.parseJsonToList(savedCrashAdSet, listType) as List<String>
            // Removing the key first means a crash or a hang after this point loses the batch
            // unless the failure callback puts it back.
            SPUtils.remove(context, "zxwslog_crash_ad")
            if (stringCrashSet.isNotEmpty()) {
                for (one in stringCrashSet) {
                    // Each stored entry is an event JSON string; parsing turns it into an object
                    // so the request body is a JSON array of objects rather than of strings.
                    array.add(JSON.parseObject(one)) // 每个都可变json!!!
                }
                LgUtil.i("wuht", "upAdCrashData-------------->" + array.toString())
                val map = HashMap<String, String>()
                // The request body carries the batch under json and the stored user token under
                // token, which is empty when none is saved.
                map["json"] = array.toString()
                map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
                // upload is set by also after subscribe returns; doFinally then uses
                // CompositeDisposable.delete, which removes the finished upload from the set
                // without disposing it.
                var upload: Disposable? = null
                mCompositeSubscription.add(reportAdLog(map)
                        .doFinally { upload?.let(mCompositeSubscription::delete) }
                        .subscribe(Consumer<BaseBean> {
                            // 批量成功不用循环清除
                        }, Consumer<Throwable> {
                            // 上报失败，把本批日志加回本地
                            val savedCrash = SPUtils.get(BaseApplication.context, "zxwslog_crash_ad", "")
                            // Re-reads the store because events may have been saved while the
                            // request was in flight.
                            val crashType =
                                    object : TypeToken<List<String?>?>() {}.type
                            val crashSet = JsonUtil.parseJsonToList(savedCrash, crashType) as ArrayList<String>?
                            if (crashSet != null) {
                                // The failed batch is appended after the newer entries: stored
                                // ["x"] plus batch ["a","b"] becomes ["x","a","b"].
                                crashSet.addAll(stringCrashSet)
                                SPUtils.put(context, "zxwslog_crash_ad", mGson.toJson(crashSet))
                            } else {
                                // Nothing was saved during the request, so the batch alone becomes
                                // the stored list.
                                val setNew = ArrayList<String>()
                                setNew.addAll(stringCrashSet)
                                SPUtils.put(context, "zxwslog_crash_ad", mGson.toJson(setNew))
                            }
                        }).also { upload = it })
            }
        }
    }

    /**
     * Same flow as upAdCrashData for the inner queue under zxwslog_crash_inner, sent to the inner
     * log endpoint.
     */
    internal fun upInnerCrashData(context: Context) {
        val array = JSONArray()
        val savedCrashInnerSet = SPUtils.get(BaseApplication.context, "zxwslog_crash_inner",
                "")
        if (savedCrashInnerSet.isNotEmpty()) {
            val listType =
                    object : TypeToken<List<String?>?>() {}.type
            val stringCrashSet = JsonUtil.parseJsonToList(savedCrashInnerSet, listType) as List<String>
            // Key removed before sending, so a later success needs no cleanup and concurrent saves
            // go to a new list.
            SPUtils.remove(context, "zxwslog_crash_inner")
            if (stringCrashSet.isNotEmpty()) {
                for (one in stringCrashSet) {
                    array.add(JSON.parseObject(one)) // 每个都可变json!!!
                }
                LgUtil.i("wuht", "upInnerCrashData-------------->$array")
                val map = HashMap<String, String>()
                map["json"] = array.toString()
                map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
                var upload: Disposable? = null
                // Resolves to the public Map overload of reportInnerLog, which returns the request
                // Observable, not to the private event overloads.
                mCompositeSubscription.add(reportInnerLog(map)
                        .doFinally { upload?.let(mCompositeSubscription::delete) }
                        .subscribe(Consumer<BaseBean> {
                            // 批量成功不用循环清除
                        }, Consumer<Throwable> {
                            // 上报失败，把本批日志加回本地
                            val savedCrash = SPUtils.get(BaseApplication.context, "zxwslog_crash_inner", "")
                            val crashType =
                                    object : TypeToken<List<String?>?>() {}.type
                            // On failure the batch is appended after any newer stored entries, as
                            // in the ad path.
                            val crashSet = JsonUtil.parseJsonToList(savedCrash, crashType) as ArrayList<String>?
                            if (crashSet != null) {
                                crashSet.addAll(stringCrashSet)
                                SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(crashSet))
                            } else {
                                val setNew = ArrayList<String>()
                                setNew.addAll(stringCrashSet)
                                SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(setNew))
                            }
                        }).also { upload = it })
            }
        }
    }

    private fun upAdDataIfGateOpen(context: Context) {
        // Uploads only the ad queue, and only if the oaid gate passes, even when called for an
        // inner event.
        if (canSkipOaid || getUserOaidFinish || SPUtils.get(context, "zxwsuser_oaid", "").isNotEmpty()) {
            upAdData(context)
        }
    }

    /**
     * @desc 保存可变日志内部数据
     */
    internal fun saveInnerCrashLogNew(context: Context?, eventJson: String?) {
        // The raised value is read again by the task when it runs, so the delay is between 0 and
        // 50 ms.
        logNum++
        if (logNum > 5) logNum = 0
        val thread = Runnable {
            try {
                Thread.sleep((logNum * 10).toLong())
                // Reads the queue as a string set with an empty set as default, unlike the
                // string-list savers that use the same key.
                val oldLog = SPUtils[context, "zxwslog_crash_inner", emptySet<String>()]
                oldLog?.let {
                    // Copying into a HashSet collapses duplicate event strings and keeps no order;
                    // the event seq and time fields are what order them.
                    val httpParam = HashSet<String?>(it)
                    httpParam.add(eventJson)
                    SPUtils.put(context, "zxwslog_crash_inner", httpParam)
                } ?: let {
                    val httpParam = HashSet<String?>()
                    httpParam.add(eventJson)
                    SPUtils.put(context, "zxwslog_crash_inner", httpParam)
                }

            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // The read-modify-write happens on sService, not on the caller's thread.
        sService.execute(thread)
    }

    /**
     * @desc 保存可变日志内部数据
     */
    private fun saveInnerCrashLog(context: Context?, eventJson: String) {
        // Appends one event to the JSON string list: stored ["a"] plus "b" is written back as
        // ["a","b"]; an empty store starts a new one-item list.
        val httpLogs = SPUtils.get(context, "zxwslog_crash_inner",
                "")
        if (TextUtils.isEmpty(httpLogs)) {
            val arrayList = ArrayList<String>()
            arrayList.add(eventJson)
            SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(arrayList))
        } else {
            val listType =
                    object : TypeToken<MutableList<String>>() {}.type
            // Gson parses the stored JSON array back into a mutable list so the new event can be
            // appended.
            val list = mGson.fromJson<MutableList<String>>(httpLogs,
                    listType)
            list.add(eventJson)
            SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(list))
        }
    }

    /**
     * @desc 保存可变日志内部数据
     */
    private fun saveInnerCrashLog(context: Context?, oldList: List<String>) {
        // Prepends a batch ahead of the stored entries so older events keep their place: stored
        // ["c"] plus oldList ["a","b"] becomes ["a","b","c"].
        val httpLogs = SPUtils.get(context, "zxwslog_crash_inner",
                "")
        if (TextUtils.isEmpty(httpLogs)) {
            val arrayList = ArrayList<String>()
            // Insert at index 0, not append, so the returned batch stays before newer events.
            arrayList.addAll(0, oldList)
            SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(arrayList))
        } else {
            val listType =
                    object : TypeToken<MutableList<String?>?>() {}.type
            val list = mGson.fromJson<MutableList<String>>(httpLogs,
                    listType)
            list.addAll(0, oldList)
            SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(list))
        }
    }

    /**
     * @desc 保存日志广告数据
     */
    internal fun saveAdCrashLogNew(context: Context?, eventJson: String?) {
        // Ad counterpart of saveInnerCrashLogNew; it shares logNum, so inner and ad saves advance
        // the same counter.
        logNum++
        if (logNum > 5) logNum = 0
        val thread = Runnable {
            try {
                // Delay of logNum times 30 ms, so 0 to 150 ms.
                Thread.sleep((logNum * 30).toLong())
                val oldLog = SPUtils[context, "zxwslog_crash_ad", emptySet<String>()]
                oldLog?.let {
                    val httpParam = HashSet<String?>(it)
                    httpParam.add(eventJson)
                    SPUtils.put(context, "zxwslog_crash_ad", httpParam)
                } ?: let {
                    val httpParam = HashSet<String?>()
                    httpParam.add(eventJson)
                    SPUtils.put(context, "zxwslog_crash_ad", httpParam)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        sService.execute(thread)
    }

    /**
     * @desc 保存日志广告数据
     */
    private fun saveAdCrashLog(context: Context?, eventJson: String) {
        // Same append-to-list rule as saveInnerCrashLog, applied to the ad queue.
        val httpLogs = SPUtils.get(context, "zxwslog_crash_ad",
                "")
        if (TextUtils.isEmpty(httpLogs)) {
            val arrayList = ArrayList<String>()
            arrayList.add(eventJson)// 一条日志
            SPUtils.put(context, "zxwslog_crash_ad", mGson.toJson(arrayList))
        } else {
            val listType =
                    object : TypeToken<MutableList<String>>() {}.type
            val list = mGson.fromJson<MutableList<String>>(httpLogs,
                    listType)
            list.add(eventJson)
            SPUtils.put(context, "zxwslog_crash_ad", mGson.toJson(list))
        }
    }

    /**
     * @desc 上报可变数据，内部数据上报
     */
    private fun upInnerData(context: Context?) {
        // Unlike upInnerCrashData, this leaves the stored list in place while sending and trims it
        // only after success.
        val httpLogs = SPUtils.get(context, "zxwslog_crash_inner", "")
        // Defaults to true, so nothing is sent until zxwsshowAgreement has been stored as false.
        val isFirstLaunch = SPUtils[context, "zxwsshowAgreement", true]
        if (TextUtils.isEmpty(httpLogs) || isFirstLaunch) {
            //数据为空则返回
        } else {
            val listType =
                    object : TypeToken<MutableList<String>>() {}.type
            val data: MutableList<String>? =
                    mGson.fromJson<MutableList<String>>(httpLogs, listType)
            if (data == null || data.isEmpty()) { // 数据为空
            } else {
                // clear=true makes sendRequest trim the store on success and hand the batch back
                // on failure.
                sendRequest(context, data, true)
            }
        }
    }

    /**
     * @desc 发送网络请求到上报内部日志接口
     */
    private fun sendRequest(context: Context?, data: List<String>, clear: Boolean) {
        // Entries that are empty strings are skipped, so the array can be shorter than data.
        val array = JSONArray()//【】
        for (one in data) {
            if (!TextUtils.isEmpty(one)) {
                array.add(JSON.parseObject(one)) // 每个都可变json!!!
            }
        }
        val jsonStr = array.toString()
        LgUtil.i("wuht", "应用内日志上报jsonStr---------------->$jsonStr")
        if (TextUtils.isEmpty(jsonStr)) return
        val map = HashMap<String, String>()
        map["json"] = jsonStr
        map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
        var upload: Disposable? = null
        // Inner endpoint request through the public Map overload; tracked in
        // mCompositeSubscription until it ends.
        mCompositeSubscription.add(reportInnerLog(map)
                .doFinally { upload?.let(mCompositeSubscription::delete) }
                .subscribe(Consumer<BaseBean?> {
                    if (clear) {
                        val httpLogs = SPUtils.get(context, "zxwslog_crash_inner", "")
                        val listType =
                                object : TypeToken<ArrayList<String?>?>() {}.type
                        val dataList: MutableList<String>? =
                                mGson.fromJson<MutableList<String>>(httpLogs, listType)
                        if (dataList != null) {
                            // The sent batch is the oldest prefix because new events are appended
                            // at the end, so dropping data.size items from the front removes
                            // exactly it: stored 5 items with 3 sent leaves the 2 newest.
                            for (index in data.indices) {
                                if (dataList.isNotEmpty()) {
                                    dataList.removeAt(0) // 移除1
                                }
                            }
                            if (dataList.size > 0) {
                                SPUtils.put(context, "zxwslog_crash_inner", mGson.toJson(dataList))
                            } else {
                                // An empty list is stored as an empty string, which the savers and
                                // readers treat as no queue.
                                SPUtils.put(context, "zxwslog_crash_inner", "")
                            }
                        }
                    }
                },
                        Consumer<Throwable?> {
                            if (clear) {
                                // On failure the batch goes through the list overload, which
                                // inserts it at the front of the stored list.
                                saveInnerCrashLog(context, data)
                            }
                        }).also { upload = it })
    }

    /**
     * @desc 内部数据单条上报，失败重新保存
     */
    private fun sendRequestNew(context: Context, jsonArrayStr: String?, jsonObject: JSONObject, logInnerType: LogInnerType) {
        // Sends one pre-built JSON array string; an empty or null string sends nothing.
        if (TextUtils.isEmpty(jsonArrayStr)) return
        val map = HashMap<String, String>()
        map["json"] = jsonArrayStr!!
        map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
        var upload: Disposable? = null
        mCompositeSubscription.add(reportInnerLog(map)
                        .doFinally { upload?.let(mCompositeSubscription::delete) }
                        .subscribe(Consumer<BaseBean?> {
                            //单条上报成功不需要处理
                        },
                                Consumer<Throwable?> {
                                    // On failure the single event is saved into the set-based
                                    // store through sService.
                                    saveInnerCrashLogNew(context, jsonObject.toString())
                                }).also { upload = it })
    }

    /**
     * @desc 广告数据单条上报，失败重新保存
     */
    private fun upAdDataNew(context: Context,jsonArrayStr:String?, jsonObject: JSONObject) {
        // Ad counterpart of sendRequestNew, sent to the ad endpoint.
        if (TextUtils.isEmpty(jsonArrayStr)) return
        val map = HashMap<String, String>()
        map["json"] = jsonArrayStr!!
        map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
        var upload: Disposable? = null
        mCompositeSubscription.add(reportAdLog(map)
                        .doFinally { upload?.let(mCompositeSubscription::delete) }
                        .subscribe(Consumer<BaseBean> {
                            // 上报成功不需要进行处理
                        },
                                Consumer<Throwable> {
                                    // A failed ad event is put back through the delayed set-based
                                    // saver.
                                    saveAdCrashLogNew(context, jsonObject.toString())
                                }).also { upload = it })
    }

    /**
     * @desc 上报可变数据，广告数据上报
     */
    private fun upAdData(context: Context?) {
        // Same guard as upInnerData: nothing is sent while the queue is empty or the agreement
        // flag is still true.
        val httpAds = SPUtils.get(context, "zxwslog_crash_ad", "")
        val isFirstLaunch = SPUtils[context, "zxwsshowAgreement", true]
        if (TextUtils.isEmpty(httpAds) || isFirstLaunch) {
            //数据为空则返回
        } else {
            val listType =
                    object : TypeToken<MutableList<String>>() {}.type
            val data: MutableList<String>? =
                    mGson.fromJson<MutableList<String>>(httpAds, listType)
            // A null or empty parse result ends the method with no request.
            if (data == null || data.size <= 0) { // 数据为空
                return
            }
            val map = HashMap<String, String>()

            val array = JSONArray()// 发送请求

            for (one in data) {
                if (!TextUtils.isEmpty(one)) {
                    array.add(JSON.parseObject(one)) // 每个可变json!!!
                }
            }
            val jsonStr = array.toString()
            LgUtil.i("wuht", "广告日志上报jsonStr---------------->$jsonStr")
            if (TextUtils.isEmpty(jsonStr)) return
            map["json"] = jsonStr
            map["token"] = SPUtils.get(BaseApplication.context, "zxwsuser_token", "")
            var upload: Disposable? = null
            // Entries stay stored during the request, so a failure needs no handling and the same
            // events are sent again next time.
            mCompositeSubscription.add(reportAdLog(map)
                            .doFinally { upload?.let(mCompositeSubscription::delete) }
                            .subscribe(Consumer<BaseBean?> {
                                LgUtil.i("wuht", "广告日志上报成功---------------->")
                                val httpLogs = SPUtils.get(context, "zxwslog_crash_ad", "")
                                val listType =
                                        object : TypeToken<ArrayList<String?>?>() {}.type
                                val dataList: MutableList<String>? =
                                        mGson.fromJson<MutableList<String>>(httpLogs, listType)
                                if (dataList != null) {
                                    // Drops data.size items from the front; with 4 stored and 2
                                    // sent, the 2 newer ones remain.
                                    for (index in data.indices) {
                                        if (dataList.size > 0) {
                                            dataList.removeAt(0) // 移除1
                                        }
                                    }
                                    if (dataList.size > 0) {
                                        SPUtils.put(context, "zxwslog_crash_ad", mGson.toJson(dataList))
                                    } else {
                                        // Removes the key instead of storing an empty string when
                                        // the whole queue was sent.
                                        SPUtils.remove(context, "zxwslog_crash_ad")
                                    }
                                }
                            },
                                    Consumer<Throwable> {
                                        //失败不需要进行处理
                                    }).also { upload = it })
        }
    }

    private fun toInnerJson(type: LogInnerType, data: String?, videogroupid: String?, videotime: Int?, videopaytime: Int?)
    : String {
        // Persisted counter shared with toInnerJsonObject: the stored value is read, raised by one
        // and written back, so the first event ever gets seq 1.
        var seq_num = SPUtils[BaseApplication.context, "zxwsseq_num_inner", 0]
        seq_num++
        SPUtils.put(BaseApplication.context, "zxwsseq_num_inner", seq_num)
        val jsonObject = JSONObject()
        // type, ocode and otype come from the LogInnerType passed by the caller.
        jsonObject["type"] = type.type

        jsonObject["ocode"] = type.ocode
        jsonObject["otype"] = type.otype
        jsonObject["time"] = System.currentTimeMillis()
        jsonObject["seq"] = seq_num
        /**
         * 数据合并
         */
        if (data == null || TextUtils.isEmpty(data)) {
            // Only the first events of a run get a marker; once Constants.notFirst is true an
            // event without data has no data field at all.
            if (Constants.notFirst) {
                // skip
            } else {
                val map: MutableMap<String, Any?> = HashMap()
                // With no caller data the data field is just the map {first: 1} serialized by
                // JsonUtil.
                map["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(map)
            }
        } else {
            // Caller data that parses as a map can take extra keys; when it does not, the raw
            // string is sent unchanged.
            val dataMap = JsonUtil.parseJsonToMap(data)
            // 首个点过空值+视频点
            if (dataMap != null && !Constants.notFirst) {
                // Adds the first marker to the caller's own keys, for example {"a":2} becomes a
                // map with a and first.
                dataMap["first"] = 1 // 首个点
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else if (dataMap != null) {
                //别的点不等于视频融合点
                jsonObject["data"] = data

            }else //  不管什么情况 key value都要传递
            {
                //别的点不等于视频融合点
                jsonObject["data"] = data
            }
        }
        // The video fields are separate top-level keys, set only when given, so only the video
        // overload adds them.
        if (videogroupid != null) {
            jsonObject["videogroupid"] = videogroupid
        }
        if (videotime != null) {
            jsonObject["videotime"] = videotime
        }
        if (videopaytime != null) {
            jsonObject["videopaytime"] = videopaytime
        }
        // Returned as a string because the string-list queues store serialized events.
        return jsonObject.toString()
    }

    private fun toInnerJsonObject(type: LogInnerType, data: String?): JSONObject {
        // Same inner seq counter as toInnerJson, so both builders share one numbering.
        var seq_num = SPUtils[BaseApplication.context, "zxwsseq_num_inner", 0]
        seq_num++
        SPUtils.put(BaseApplication.context, "zxwsseq_num_inner", seq_num)
        val jsonObject = JSONObject()
        jsonObject["type"] = type.type //1
        jsonObject["ocode"] = type.ocode //2
        jsonObject["otype"] = type.otype //3
        jsonObject["time"] = System.currentTimeMillis()//4
        jsonObject["seq"] = seq_num //5

        /**
         * 数据合并
         */
        if (data == null || TextUtils.isEmpty(data)) {
            if (Constants.notFirst) {
                // skip
            } else {
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                jsonObject["data"] = JsonUtil.parseMapToJson(map)
            }
        } else {
            val dataMap = JsonUtil.parseJsonToMap(data)
            // 首个点过空值+视频点
            if (dataMap != null && !Constants.notFirst) {
                dataMap["first"] = 1 // 首个点
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else if (dataMap != null) {
                //别的点不等于视频融合点
                jsonObject["data"] = data

            }else //  不管什么情况 key value都要传递
            {
                //别的点不等于视频融合点
                jsonObject["data"] = data
            }
        }

        // Returns the object itself; callers serialize it when they save it.
        return jsonObject
    }

    private fun toAdJson(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?,
                         adType: String?, adId: String?, data: String?, taskId: String?, showEcpmInfo: Any?, showId: String?): String {
        // Builds one ad event; field choice depends on which of adInfo, showEcpmInfo, data and
        // taskId are null.
        val jsonObject = JSONObject()
        // type is the caller's event code string, while adcode and adtype come from the LogAdType.
        jsonObject["type"] = type //1
        jsonObject["adcode"] = logAdType.adcode//2

        jsonObject["adtype"] = logAdType.adtype //3
        jsonObject["time"] = System.currentTimeMillis()
        // With a non-null adInfo none of showid, ecpm, toponadformat or toponplacementid are
        // written.
        if (adInfo == null) {
            if (showEcpmInfo != null) {// show 事件专用
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = adType
                jsonObject["toponplacementid"] = adId
            } else {
                // ecpm is fixed at 0 in this branch; only the show branch above leaves it out.
                jsonObject["ecpm"] = 0
                jsonObject["toponadformat"] = adType
                jsonObject["toponplacementid"] = adId
            }
        }
        if (adError != null) {
            jsonObject["aderror"] = adError
        }
        // userkey is added only when a user id is stored, so events before sign-in lack it.
        val uId = SPUtils.get(BaseApplication.context, "zxwsuser_uid", "")
        if (!TextUtils.isEmpty(uId)) {
            jsonObject["userkey"] = uId
        }

        // No caller data: the data field holds only taskId once notFirst is true, and first plus
        // any taskId before that.
        if (data == null) {
            if (Constants.notFirst) {
                if (taskId != null) {
                    val map: MutableMap<String, Any?> = HashMap()
                    map["taskId"] = taskId
                    jsonObject["data"] = JsonUtil.parseMapToJson(map)
                }
            } else {
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                if (taskId != null) map["taskId"] = taskId
                jsonObject["data"] = JsonUtil.parseMapToJson(map)
            }
        } else {
            // With caller data, taskId is merged only if the data parses as a map; otherwise the
            // raw string is sent and taskId is dropped.
            val dataMap = JsonUtil.parseJsonToMap(data)
            // 首个点过空值+任务点
            if (dataMap != null && !Constants.notFirst) {
                dataMap["first"] = 1 // 首个点
                if (taskId != null) dataMap["taskId"] = taskId
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else if (dataMap != null && taskId != null) {
                //别的点不等于视频融合点
                dataMap["taskId"] = taskId
                // Reached after the first events of a run, so only taskId is added to the caller's
                // keys.
                jsonObject["data"] = JsonUtil.parseMapToJson(dataMap)
            } else { // 不管什么情况 key value都要传递
                //别的点不等于视频融合点
                jsonObject["data"] = data
            }
        }

        // The ad counter is separate from the inner one and is raised after the body is built.
        var seq_num = SPUtils[BaseApplication.context, "zxwsseq_num_ad", 0]
        seq_num++
        SPUtils.put(BaseApplication.context, "zxwsseq_num_ad", seq_num)
        jsonObject["seq"] = seq_num
        // Serialized for the string-list ad queue.
        return jsonObject.toString()
    }

    private fun toAdJsonObject(logAdType: LogAdType, type: String?, adInfo: Any?, adError: String?,
                               adType: String?, adId: String?, taskId: String?, showEcpmInfo: Any?, showId: String?)
    : JSONObject {
        // Same layout as toAdJson, except that no ecpm field is written and there is no caller
        // data to merge.
        val jsonObject = JSONObject()
        jsonObject["type"] = type //1
        jsonObject["adcode"] = logAdType.adcode//2

        jsonObject["adtype"] = logAdType.adtype //3
        jsonObject["time"] = System.currentTimeMillis()
        if (adInfo == null) {
            if (showEcpmInfo != null) {// show 事件专用
                jsonObject["showid"] = showId
                jsonObject["toponadformat"] = adType
                jsonObject["toponplacementid"] = adId
            } else {
                jsonObject["toponadformat"] = adType
                jsonObject["toponplacementid"] = adId
            }
        }
        if (adError != null) {
            jsonObject["aderror"] = adError
        }
        val uId = SPUtils.get(BaseApplication.context, "zxwsuser_uid", "")
        if (!TextUtils.isEmpty(uId)) {
            jsonObject["userkey"] = uId
        }

        // Same data rule as toAdJson with no caller data: taskId only after the first events,
        // first and taskId before.
        if (Constants.notFirst) {
            if (taskId != null) {
                val map: MutableMap<String, Any?> = HashMap()
                map["taskId"] = taskId
                jsonObject["data"] = JsonUtil.parseMapToJson(map)
            }
        } else {
            val map: MutableMap<String, Any?> = HashMap()
            map["first"] = 1
            if (taskId != null) map["taskId"] = taskId
            jsonObject["data"] = JsonUtil.parseMapToJson(map)
        }


        // Shares the zxwsseq_num_ad counter with toAdJson.
        var seq_num = SPUtils[BaseApplication.context, "zxwsseq_num_ad", 0]
        seq_num++
        SPUtils.put(BaseApplication.context, "zxwsseq_num_ad", seq_num)
        jsonObject["seq"] = seq_num
        return jsonObject
    }

    // 保活上报
    fun upAlive(context: Context?) {
        // Interval in seconds read from storage, 60 when none is set.
        val aliveInterval = SPUtils[context, "alive_time", 60] //默认60秒上报一次
        // Throttles keep-alive events: with interval 60 an event is sent only when at least 60000
        // ms have passed since the last one.
        if (System.currentTimeMillis() - lastUpTime >= aliveInterval * 1000) {
            // Set before sending, so repeated calls inside the interval do nothing even if the
            // send fails.
            lastUpTime = System.currentTimeMillis()
            val map: MutableMap<String, Any?> = HashMap()
            map["interval"] = aliveInterval // 保活上报间隔
            // Goes through the normal inner path, so it is queued and uploaded by the timer like
            // other events, with data {"interval": 60} by default.
            sendInnerEvent(LogInnerType.K_ALIVE, JSONObject(map).toString()) // 保活频率
        }
    }

    /**
     * Returns the inner log request with ScheTransFormer applied; nothing is sent until a caller
     * subscribes.
     */
    fun reportInnerLog(map: Map<String, String>): Observable<BaseBean> {
        return ApiModel.instance.innerLog(map).compose(ScheTransFormer())
    }

    /**
     * Ad endpoint counterpart; every batch and single ad upload in this object subscribes to it.
     */
    fun reportAdLog(map: Map<String, String>): Observable<BaseBean> {
        return ApiModel.instance.adLog(map).compose(ScheTransFormer())
    }
}
