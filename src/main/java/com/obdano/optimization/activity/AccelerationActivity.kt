/*
 * Shows no screen of its own: it starts ClearResultActivity with its type and finishes at once, so
 * Back never returns here.
 */
package com.obdano.optimization.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The 加速 feature: ends in its result screen, type 2.
 */
class AccelerationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, ClearResultActivity::class.java).putExtra("type", 2))
        finish()
    }
}
