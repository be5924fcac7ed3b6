/*
 * Adds the ad network's feed view to the inflated root, which must be a ViewGroup;
 * requireArguments throws without arguments, and a missing channel reads as 0.
 */
package com.obdano.optimization.fragment

import android.view.View
import android.view.ViewGroup
import com.obdano.optimization.R
import com.sen.basic.base.BasicFragment
import stubs.AdNetwork

/**
 * One info tab's page: the feed of the channel given under "channel".
 */
class InfoChildFragment : BasicFragment() {
    override fun getLayout() = R.layout.fragment_info_child

    override fun initView(view: View) {
        (view as ViewGroup).addView(AdNetwork.feedView(view.context, requireArguments().getInt("channel")))
    }
}
