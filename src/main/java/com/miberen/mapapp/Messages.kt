package com.miberen.mapapp

import app.util.ErrorLog
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Messages class. Will get a String from the ResourceBundle by passing a key
 */
object Messages {

    private var bundle: ResourceBundle? = null

    init {
        try {
            bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM")
        } catch (e: Exception) {
            ErrorLog.logExceptionWithTag(e)
        }
    }

    fun getString(key: String?): String {
        if (key == null) {
            return ""
        }

        try {
            return bundle?.getString(key) ?: key
        } catch (e: MissingResourceException) {
            //intentionally no-op
        }

        return key
    }
}
