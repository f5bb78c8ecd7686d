package ext

import android.content.Context
import com.miberen.mapapp.StringHelper

/** The string resource [resId] followed by [suffix]; see [StringHelper.getStringWithSuffix]. */
fun Context.getStringWithSuffix(resId: Int, suffix: String = ""): String =
    StringHelper.getStringWithSuffix(this, resId, suffix)
