package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/**
 * The dashboard's round compass (field type 19).
 */
class CCompassView2(context: Context, attrs: AttributeSet?) : BaseCompassView(context, attrs, false)
