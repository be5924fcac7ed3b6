/*
 * Fixes the setup order for screens: layout first, then presenter, then initView, so initView can
 * find views and use mPresenter, which stays null until onCreate.
 */
package com.obdano.optimization.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity base: sets getLayout(), keeps the presenter from initPresenter(), then calls initView().
 */
abstract class BasicActivity<V, P> : AppCompatActivity() {
    val TAG: String = javaClass.simpleName

    protected var mPresenter: P? = null

    abstract fun getLayout(): Int

    abstract fun initPresenter(): P

    open fun initView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        mPresenter = initPresenter()
        initView()
    }
}
