/*
 * Splits JSON work between two libraries: Gson turns arrays into typed lists and fastjson handles
 * maps; map parsing fails to null, while list parsing lets Gson's exceptions through.
 */
package com.sen.basic.util

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()

    /**
     * A JSON array as a list of the given type; null for an empty text.
     */
    fun parseJsonToList(json: String?, type: Type): Any? = gson.fromJson(json, type)

    /**
     * A JSON object as a mutable map, numbers kept as written; null where the text is no JSON
     * object.
     */
    fun parseJsonToMap(json: String?): MutableMap<String, Any?>? = try {
        JSON.parseObject(json)
    } catch (e: Exception) {
        null
    }

    fun parseMapToJson(map: Map<String, Any?>): String = JSON.toJSONString(map)
}
