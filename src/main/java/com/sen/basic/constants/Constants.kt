package com.sen.basic.constants

object Constants {
    /**
     * False until the first event has been sent; events built before then carry "first":1.
     */
    var notFirst = false

    /**
     * The log server's base address; by default the log server stand-in on this machine.
     */
    var LOG_BASE_URL = "http://localhost:8765/"
}
