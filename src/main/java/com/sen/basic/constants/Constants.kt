/*
 * Mutable global settings; ApiModel rereads LOG_BASE_URL on each instance access, so tests can
 * redirect uploads.
 */
package com.sen.basic.constants

object Constants {
    /**
     * While false, each event built carries "first":1 in its data.
     */
    var notFirst = false

    /**
     * The log server's base address; by default the log server stand-in on this machine.
     */
    var LOG_BASE_URL = "http://localhost:8765/"
}
