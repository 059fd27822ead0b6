/*
 * Holds ready-made composable lambdas for the note editor's fixed labels, placeholders and icons,
 * each stored in a property of one object. An object's properties are initialized once, so every
 * caller that passes, say, cancelLabel into a slot gets the same lambda instance each time. The
 * type of each property decides where it fits: lambdas with a RowScope receiver suit row-based
 * content slots, and plain lambdas suit the other slots.
 */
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

internal object ComposableSingletonsNoteEditorKt {
    /**
     * The RowScope receiver matches content slots such as a Material 3 button's, and the body
     * never uses the receiver.
     */
    val cancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
    val protectNoteTitle: @Composable (() -> Unit) = @Composable {
        Text("Protect note")
    }
    val notePasswordLabel: @Composable (() -> Unit) = @Composable {
        Text("Note password")
    }
    val deleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Delete")
    }
    val cancelDeleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Cancel")
    }
    val protectLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Protect")
    }
    /**
     * The content description gives screen readers a name for this icon, which shows no text of
     * its own.
     */
    val removeAttachmentIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove attachment",
        )
    }
    val startWritingPlaceholder: @Composable (() -> Unit) = @Composable {
        Text("Start writing…")
    }
    /**
     * The error color is read from MaterialTheme when the lambda composes, so it follows the
     * active color scheme.
     */
    val deletePermanentlyLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Delete permanently",
            color = MaterialTheme.colorScheme.error,
        )
    }
    val moveToTrashLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "Move to Trash",
            color = MaterialTheme.colorScheme.error,
        )
    }
    val restoreNoteLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Restore note")
    }
    val protectMenuLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Protect")
    }
    val attachFileLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Attach file")
    }
    val unsectionedLabel: @Composable (() -> Unit) = @Composable {
        Text("Unsectioned")
    }
    val moveToSectionLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Move to section")
    }
    val pinnedLabel: @Composable (() -> Unit) = @Composable {
        Text("Pinned")
    }
    val favoriteLabel: @Composable (() -> Unit) = @Composable {
        Text("Favorite")
    }
    val tagsLabel: @Composable (() -> Unit) = @Composable {
        Text("Tags · separate with commas")
    }
    val titleLabel: @Composable (() -> Unit) = @Composable {
        Text("Title")
    }
    val unlockLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Unlock")
    }
    /**
     * This shows the same text as notePasswordLabel but is a separate instance.
     */
    val unlockPasswordLabel: @Composable (() -> Unit) = @Composable {
        Text("Note password")
    }
    val noteDetailsIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Note details",
        )
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it still points toward the
     * leading edge.
     */
    val backIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to notes",
        )
    }
}
