/*
 * Values 1 to 6 follow declaration order; the tests expect tab page n to carry channel n+1.
 */
package com.obdano.optimization.util

/**
 * The info feed's channels; value is the channel's id in the feed.
 */
enum class CpuChannel(val value: Int) {
    CHANNEL_RECOMMEND(1),
    CHANNEL_ENTERTAINMENT(2),
    CHANNEL_SPORT(3),
    CHANNEL_FINANCE(4),
    CHANNEL_AUTOMOTIVE(5),
    CHANNEL_LOCAL(6)
}
