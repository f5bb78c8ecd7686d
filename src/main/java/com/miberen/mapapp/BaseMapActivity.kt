package com.miberen.mapapp

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity with an up button whose leaving (up or back) goes through [onFinishRequested].
 */
abstract class BaseMapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onFinishRequested()
            }
        })
    }

    /** The user asked to leave; the default finishes the activity. */
    open fun onFinishRequested() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onFinishRequested()
        return true
    }
}
