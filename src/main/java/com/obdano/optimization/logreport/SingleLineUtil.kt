/*
 * A process-wide single-thread executor: tasks submitted through getSingle run one at a time, in
 * submission order.
 */
package com.obdano.optimization.logreport

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One background thread for the event reporter's delayed saves.
 */
class SingleLineUtil private constructor() {
    private val single: ExecutorService = Executors.newSingleThreadExecutor()

    fun getSingle(): ExecutorService = single

    companion object {
        val instance = SingleLineUtil()
    }
}
