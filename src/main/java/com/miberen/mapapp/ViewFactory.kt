/*
 * Maps an integer item type to the view shown for it: createView inflates a layout or constructs a
 * view, getViewClass names the class expected for that type, and getColumnSpan gives its span. The
 * three when blocks are kept in step by hand, so a new type must be added to each of them. Unknown
 * types fall back to the plain label layout, CLabel and span 0.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.res.ids.ResourceIdSetE
import com.miberen.mapapp.ui.ElevationValueView
import com.miberen.mapapp.views.BaseCompassView
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CompassScaleView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import com.miberen.mapapp.views.RoseView
import com.miberen.mapapp.views.ValueLabelView

/**
 * Creates the value views for the different item types.
 */
class ViewFactory(private val inflater: LayoutInflater) {

    fun createView(ctx: Context, typeFlag: Int): View {
        return when (typeFlag) {
            // getViewClass lists only 7, 8 and 33 for this layout, so 56 and 57 fall to its CLabel
            // default.
            7, 8, 33, 56, 57 -> {
                // Inflating with a null root means the layout's root layout_ attributes are not
                // applied, so the caller has to set layout params.
                inflater.inflate(ResourceIdSetE.labelWithBottomLeftTextView, null)
            }
            // These numeric types share the multiline layout with 23, 40, 41, 52 and 62, and map
            // to MultilineCLabel and span 2 below.
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> {
                inflater.inflate(ResourceIdSetE.multilineLabelView, null)
            }
            52 -> {
                inflater.inflate(ResourceIdSetE.multilineLabelView, null)
            }
            62 -> {
                inflater.inflate(ResourceIdSetE.multilineLabelView, null)
            }
            64 -> {
                // Built directly with the context instead of being inflated, as is RoseView for
                // type 20.
                ElevationValueView(ctx, null)
            }
            55 -> {
                inflater.inflate(ResourceIdSetE.numericCompassView, null)
            }
            19 -> {
                inflater.inflate(ResourceIdSetE.compassView, null)
            }
            18 -> {
                inflater.inflate(ResourceIdSetE.compassScaleView, null)
            }
            16 -> {
                inflater.inflate(ResourceIdSetE.directionView, null)
            }
            20 -> {
                RoseView(ctx)
            }
            23, 40, 41 -> {
                inflater.inflate(ResourceIdSetE.multilineLabelView, null)
            }
            22 -> {
                inflater.inflate(ResourceIdSetE.valueLabelView, null)
            }
            else -> {
                inflater.inflate(ResourceIdSetE.labelView, null)
            }
        }
    }

    fun getViewClass(typeFlag: Int): Class<*> {
        return when (typeFlag) {
            7, 8, 33 -> CLabelWithBottomLeftTextView::class.java
            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> MultilineCLabel::class.java
            16 -> CDirectionView::class.java
            18 -> CompassScaleView::class.java
            20 -> RoseView::class.java
            19 -> BaseCompassView::class.java
            22 -> ValueLabelView::class.java
            64 -> ElevationValueView::class.java
            55 -> NumericCompassView::class.java
            else -> CLabel::class.java
        }
    }

    fun getColumnSpan(typeFlag: Int): Int {
        // For example, type 55 gets the numeric compass layout, NumericCompassView and span 2,
        // while type 7 gets its bottom-left text layout but span 0.
        return when (typeFlag) {
            12, 30 -> 1
            2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000, 23, 40, 41, 16, 18, 20, 19, 22, 52, 62, 55 -> 2
            else -> 0
        }
    }
}
