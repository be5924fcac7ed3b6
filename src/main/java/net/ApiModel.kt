/*
 * Builds a Retrofit client for the log server, with Gson for answers and RxJava2 for calls; both
 * methods pass a field map straight through and return a cold Observable, so nothing is sent until
 * something subscribes.
 */
package net

import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The log server's two uploads, posted as form fields to Constants.LOG_BASE_URL.
 */
class ApiModel private constructor(private val baseUrl: String) {
    /**
     * Retrofit's builder rejects a baseUrl that does not end in a slash; the default address and
     * the tests' server.url("/") both do.
     */
    private val api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(LogApi::class.java)

    fun innerLog(map: Map<String, String>): Observable<BaseBean> = api.innerLog(map)

    fun adLog(map: Map<String, String>): Observable<BaseBean> = api.adLog(map)

    interface LogApi {
        @FormUrlEncoded
        @POST("log/inner")
        fun innerLog(@FieldMap map: Map<String, String>): Observable<BaseBean>

        @FormUrlEncoded
        @POST("log/ad")
        fun adLog(@FieldMap map: Map<String, String>): Observable<BaseBean>
    }

    companion object {
        /**
         * Holds the last built model; when the setting changes it is replaced and the old client
         * is dropped.
         */
        private var model: ApiModel? = null

        /**
         * The model for the current base address, made anew when the setting has changed.
         */
        val instance: ApiModel
            get() = model?.takeIf { it.baseUrl == Constants.LOG_BASE_URL }
                ?: ApiModel(Constants.LOG_BASE_URL).also { model = it }
    }
}
