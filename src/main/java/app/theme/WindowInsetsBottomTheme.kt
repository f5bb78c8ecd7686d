package app.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

/**
 * The Material theme of a bottom sheet over the map (dark when [ctx]'s configuration is in night
 * mode), around [content] given in its compiled form (composer, changed flags), e.g.
 * app.bottomsheet.RouteContentComposable.
 */
@Composable
fun WindowInsetsBottomTheme(ctx: Context, content: (Composer, Int) -> Unit) {
    val night = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    MaterialTheme(colorScheme = if (night) darkColorScheme() else lightColorScheme()) {
        content(currentComposer, 0)
    }
}
