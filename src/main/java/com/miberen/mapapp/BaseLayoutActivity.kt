/*
 * Sets an optional content layout and turns on the action bar's up navigation, sending the home
 * button to showExitConfirmation, which subclasses can override to ask before leaving.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity that sets the given layout (unless it is -1) and enables the action bar's home button.
 */
abstract class BaseLayoutActivity @JvmOverloads constructor(
    private val layoutResId: Int = -1
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (layoutResId != -1)
            setContentView(layoutResId)

        // Without an action bar these settings are skipped.
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Called when the home button is selected, finishes the activity.
     */
    protected open fun showExitConfirmation() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home is consumed here by returning true; every other item goes to AppCompatActivity.
            android.R.id.home -> {
                showExitConfirmation()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
