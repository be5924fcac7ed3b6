/*
 * Shows no screen of its own: it hands straight over to ClearResultActivity with its type and
 * finishes, leaving nothing on the back stack.
 */
package com.obdano.optimization.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The 降温 feature: ends in its result screen, type 1.
 */
class CoolingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, ClearResultActivity::class.java).putExtra("type", 1))
        finish()
    }
}
