/*
 * Stateless Compose pieces of the feature sheet: each function draws only what its arguments give
 * and reports taps through its onClick lambda, holding no state of its own. Colours and type
 * styles come from MaterialTheme, so they follow the theme in force where they are called.
 */
package app.bottomsheet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The small Compose building blocks of the feature sheet ([VectorFeatureMainFragment]). */
object FeatureSheetWidgets {

    /** An icon button with a drawable; [selected] shows it in its checked state. */
    @Composable
    fun PainterButton(painter: Painter, contentDescription: String, selected: Boolean, onClick: () -> Unit) {
        // The new checked value passed to onCheckedChange is dropped; the look follows only the
        // selected argument, so a tap changes nothing visible until the caller recomposes with a
        // new selected.
        IconToggleButton(checked = selected, onCheckedChange = { onClick() }) {
            // Selected buttons take the primary colour, others onSurface.
            Icon(
                painter = painter,
                contentDescription = contentDescription,
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            )
        }
    }

    /** An icon button with a vector icon. */
    @Composable
    fun VectorButton(imageVector: ImageVector, contentDescription: String, onClick: () -> Unit) {
        // No selected state here; the tint is always onSurface.
        IconButton(onClick = onClick) {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    /** The feature's title. */
    @Composable
    fun TitleText(text: String) {
        // Long titles stop after two lines with an ellipsis.
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    /** A line below the title. */
    @Composable
    fun SubtitleText(text: String) {
        // One line only, in the lighter onSurfaceVariant colour rather than the title's.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /** A detail of the feature (its name, its type). */
    @Composable
    fun DetailText(text: String) {
        // No maxLines, so long details wrap over as many lines as they need.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /** A label followed by its value, e.g. "Distance 1.2 km". */
    @Composable
    fun LabeledValue(label: String, value: String) {
        Row {
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A 4 dp gap between label and value; Modifier is written with its package because it
            // is not imported.
            Spacer(modifier = androidx.compose.ui.Modifier.width(4.dp))
            // The value is bold in onSurface, set against the lighter label.
            Text(
                text = value,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
