package com.sen.basic.bean

/**
 * The log server's answer.
 */
class BaseBean(val code: Int = 0, val msg: String? = null)
