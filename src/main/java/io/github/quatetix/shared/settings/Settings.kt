/*
 * Shared Jetpack Compose building blocks for settings screens and workspace tiles. SettingsPage
 * gives a fixed header with a back arrow above a scrolling column. SettingsGroup places a titled
 * rounded card inside that column, and link, toggle and about rows fill the cards. Each piece only
 * lays out what it is given: state such as the scroll position, checked value and click handlers
 * stays with the caller.
 */
package io.github.quatetix.shared.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A place a shared page can be saved to. */
data class PageDestination(val id: String, val label: String)

/**
 * scrollState comes from the caller, so the position can outlive this composable; only the content
 * scrolls while the header stays in place.
 */
@Composable
fun SettingsPage(app: String, back: () -> Unit, title: String, modifier: Modifier = Modifier, scrollState: ScrollState, content: @Composable ColumnScope.() -> Unit) {
    // The system back steps the same way as the arrow.
    BackHandler(onBack = back)
    /**
     * safeDrawingPadding keeps the header and content clear of system bars, cutouts and the
     * keyboard.
     */
    Column(modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Column {
                Text(app, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }
        // Groups passed as content sit 16 dp apart; because padding comes after verticalScroll,
        // the padding scrolls along with the content.
        Column(Modifier.fillMaxWidth().verticalScroll(scrollState).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), content = content)
    }
}

@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
        // Surface takes modifier, shape and color positionally, giving a full-width card with 20
        // dp corners.
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}

@Composable
fun SettingsLink(title: String, summary: String, onClick: () -> Unit, modifier: Modifier = Modifier, attention: Boolean = false) {
    // clickable comes before padding, so the vertical padding is part of the touch area.
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // attention switches the summary to the error color to flag a setting that needs
            // action.
            Text(summary, color = if (attention) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
    }
}

@Composable
fun SettingsToggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit, description: String) {
    // toggleable on the whole row flips the value on a tap anywhere in it and gives accessibility
    // one toggle target.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The switch has no handler of its own, so taps go to the row and onChange runs once.
        Switch(checked, null)
    }
}

@Composable
fun SettingsAbout(name: String, version: String) {
    // Name and version share one full-width line in the muted small style.
    Text("$name $version", Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun AuroraTextAction(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, colors: ButtonColors = ButtonDefaults.textButtonColors(), content: @Composable RowScope.() -> Unit) {
    // Passes straight through to TextButton, so the defaults match the Material 3 text button.
    TextButton(onClick, modifier, enabled, colors = colors, content = content)
}

@Composable
fun WorkspaceOverviewTile(title: String, count: Int, color: Color, modifier: Modifier, icon: @Composable (Color) -> Unit, onClick: () -> Unit) {
    // The whole tile is one click target.
    Surface(modifier.clickable(onClick = onClick), RoundedCornerShape(22.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // icon receives the tile's color so the caller can tint it to match.
                icon(color)
                // weight(1f) with TextAlign.End pushes the count to the right edge, opposite the
                // icon.
                Text(count.toString(), Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, textAlign = androidx.compose.ui.text.style.TextAlign.End)
            }
            Text(title, fontWeight = FontWeight.SemiBold)
        }
    }
}
