package com.obdano.optimization.presenter

/**
 * Presenter of the result screen; the screen asks nothing of it yet.
 */
class ClearResultPresenter
