package com.obdano.optimization.util

/**
 * A channel tab: its title and its channel.
 */
class SpinnerItem(val text: String, val cpuChannel: CpuChannel)
