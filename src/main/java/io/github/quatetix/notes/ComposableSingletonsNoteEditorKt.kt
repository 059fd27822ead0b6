package io.github.quatetix.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda here reads no outer state, so one shared instance serves every use, and its
 * unchanging reference lets Compose skip that slot when the parent recomposes.
 */
internal object ComposableSingletonsNoteEditorKt {
    /**
     * A RowScope receiver means the content is placed inside a Row. The plain () -> Unit lambdas
     * fit slots like labels, placeholders and icons.
     */
    val lambda_neg41663634: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
    val lambda_750600212: @Composable (() -> Unit) = @Composable {
        Text("Protect note")
    }
    val lambda_1182095717: @Composable (() -> Unit) = @Composable {
        Text("Note password")
    }
    val lambda_2100196844: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete")
    }
    /**
     * Same text as the other "Cancel" but a separate value, so changing one leaves the other as it
     * is. The same holds for "Protect" and "Note password".
     */
    val lambda_neg461180465: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
    val lambda_1680680013: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Protect")
    }
    /**
     * Screen readers announce this description, since the icon shows no text.
     */
    val lambda_393566786: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove attachment",
        )
    }
    val lambda_734702101: @Composable (() -> Unit) = @Composable {
        Text("Start writing…")
    }
    val lambda_1224427321: @Composable (RowScope.() -> Unit) = @Composable {
        // The error color is read from the current theme each time this composes.
        Text(
            text = "Delete permanently",
            color = MaterialTheme.colorScheme.error,
        )
    }
    val lambda_neg887399925: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Move to Trash",
            color = MaterialTheme.colorScheme.error,
        )
    }
    val lambda_neg724676926: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Restore note")
    }
    val lambda_193206218: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Protect")
    }
    val lambda_1328193199: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Attach file")
    }
    val lambda_1099401613: @Composable (() -> Unit) = @Composable {
        Text("Unsectioned")
    }
    val lambda_941106933: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Move to section")
    }
    val lambda_neg869100443: @Composable (() -> Unit) = @Composable {
        Text("Pinned")
    }
    val lambda_664135214: @Composable (() -> Unit) = @Composable {
        Text("Favorite")
    }
    val lambda_neg762524943: @Composable (() -> Unit) = @Composable {
        Text("Tags · separate with commas")
    }
    val lambda_704801613: @Composable (() -> Unit) = @Composable {
        Text("Title")
    }
    val lambda_1049672131: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Unlock")
    }
    val lambda_1050298841: @Composable (() -> Unit) = @Composable {
        Text("Note password")
    }
    val lambda_394285831: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Note details",
        )
    }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts.
     */
    val lambda_146545994: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to notes",
        )
    }
}
