/*
 * Reads the default spacing dimension as whole pixels for a Context.
 */
package com.miberen.mapapp

import android.content.Context

object DimensionHelper {

    fun getSpacingPx(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize(DimenRes.defaultSpacing)
    }
}
