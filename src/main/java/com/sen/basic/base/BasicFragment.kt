/*
 * initView runs inside onCreateView on the freshly inflated view, before the view is attached,
 * since attachToRoot is false; subclasses build their page there.
 */
package com.sen.basic.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Fragment base: inflates getLayout(), then hands the view to initView.
 */
abstract class BasicFragment : Fragment() {
    abstract fun getLayout(): Int

    open fun initView(view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayout(), container, false)
        initView(view)
        return view
    }
}
