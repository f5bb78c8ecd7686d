/*
 * Acts as a composable lambda that draws a VectorFeatureMainFragment's main content. It skips the
 * work when Compose reports unchanged input, and it emits trace events while tracing is active.
 */
package app.bottomsheet

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class RouteContentComposable(private val fragment: VectorFeatureMainFragment) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        drawContent(composer, changed)
    }

    private fun drawContent(composer: Composer, changed: Int) {
        // The body is skipped only when the low two bits of changed equal 2 and the composer is
        // skipping.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1935201358, changed, -1, "com.miberen.mapapp.bottomsheet.JPCBottomSheetVectorFeatureMainFragment.onCreateView.<anonymous>.<anonymous>.<anonymous> (JPCBottomSheetVectorFeatureMainFragment.kt:75)")
            }

            fragment.showMainContent(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
