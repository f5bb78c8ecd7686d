/*
 * Base activity that puts an exit confirmation in front of leaving the screen. Back presses and
 * the up button both go through confirmExit, which finishes at once while exitConfirmEnabled is
 * false and otherwise shows a ConfirmDialog tagged with EXIT_CONFIRM. The dialog listener
 * callbacks use that same code: positive calls the subclass's onExitConfirmed, and negative
 * finishes without it. The flag also drives an action-bar item with the same id, which calls
 * onExitConfirmed directly with no dialog.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.ui.ConfirmDialog
import app.util.DialogHelper

/**
 * Activity that can ask the user for confirmation before it is left.
 */
abstract class BaseMapActivity2 : AppCompatActivity(), ConfirmDialog.ConfigDialogListener {

    var exitConfirmEnabled: Boolean = false
        set(value) {
            // Only a real change invalidates the menu, so onPrepareOptionsMenu runs again and
            // shows or hides the exit item.
            if (field != value) {
                field = value
                invalidateOptionsMenu()
            }
        }

    abstract fun onExitConfirmed()

    fun enableExitConfirm() {
        exitConfirmEnabled = true
    }

    private fun confirmExit() {
        if (exitConfirmEnabled) {
            ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString("bt.pos.txt", this@BaseMapActivity2.getString(StringIds.exit))
                    putString("bt.neg.txt", this@BaseMapActivity2.getString(StringIds.cancel))
                    putString("title", this@BaseMapActivity2.getString(StringIds.title))
                    putString("msg", this@BaseMapActivity2.getString(StringIds.message))
                    // The dialog listener callbacks below compare request codes against this same
                    // EXIT_CONFIRM value.
                    putInt("action", EXIT_CONFIRM)
                }
            }.also {
                DialogHelper.showDialog(this, it)
            }
        } else {
            // With confirmation off, back and up leave without a prompt and without calling
            // onExitConfirmed.
            finish()
        }
    }

    override fun onBackPressed() {
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id reuses EXIT_CONFIRM, and the title is the same string as the dialog's
        // positive button.
        menu.add(Menu.NONE, EXIT_CONFIRM, Menu.NONE, StringIds.exit)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                confirmExit()
                true
            }

            EXIT_CONFIRM -> {
                // The item is hidden while the flag is false, and this check also ignores a
                // selection in that state.
                if (exitConfirmEnabled) {
                    onExitConfirmed()
                }
                true
            }

            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(EXIT_CONFIRM).isVisible = exitConfirmEnabled
        return true
    }

    override fun onPositiveButtonClicked(requestCode: Int, data: Intent?) {
        when (requestCode) {
            EXIT_CONFIRM -> onExitConfirmed()
        }
    }

    override fun onNegativeButtonClicked(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // Negative still leaves the screen, but skips onExitConfirmed.
            EXIT_CONFIRM -> finish()
        }
    }

    override fun onNeutralButtonClicked(requestCode: Int) {}

    override fun onDialogCancelled(requestCode: Int) {}

    companion object {
        private const val EXIT_CONFIRM = 1609
    }
}
