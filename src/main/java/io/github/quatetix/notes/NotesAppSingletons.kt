package io.github.quatetix.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * These composable lambdas are top-level vals, so each is created once and every call site gets
 * the same instance instead of a fresh lambda on each recomposition. The auto-mirrored arrow
 * points the other way in right-to-left layouts.
 */
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to notebooks") }
private val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Create notebook or section") }
private val syncIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Sync now") }
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these labels fit only
 * such slots.
 */
private val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK") }
private val saveDraftCopyLabel: @Composable RowScope.() -> Unit = { Text("Save draft as copy") }
private val retainedText: @Composable () -> Unit = { Text("Your notes are retained") }
private val createLabel: @Composable RowScope.() -> Unit = { Text("Create") }
private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val nameLabel: @Composable () -> Unit = { Text("Name") }
/**
 * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
 */
private val myNotebooksHeader: @Composable LazyItemScope.() -> Unit = { Text("My Notebooks", modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall) }
private val newNotebookLabel: @Composable RowScope.() -> Unit = { Text("New notebook") }
private val newGroupLabel: @Composable RowScope.() -> Unit = { Text("New group") }
/**
 * A null content description keeps this icon out of accessibility announcements, treating it as
 * decoration.
 */
private val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
private val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Clear search") }
private val notebookOptionsIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, "Notebook options") }
private val notesSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeading("Notes") }
private val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("Load more notes") }
private val newNoteIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "New note") }
private val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }
private val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val notebookInfoLabel: @Composable () -> Unit = { Text("Notebook info") }
private val nameFieldLabel: @Composable () -> Unit = { Text("Name") }
private val topLevelLabel: @Composable () -> Unit = { Text("Top level") }
private val listLabel: @Composable () -> Unit = { Text("List") }
private val columnsLabel: @Composable () -> Unit = { Text("Columns") }
/**
 * The theme's error color marks this as the destructive action.
 */
private val deleteNotebookButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete notebook", color = MaterialTheme.colorScheme.error) }
private val deleteLabel: @Composable RowScope.() -> Unit = { Text("Delete") }
private val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
private val deleteNotebookTitle: @Composable () -> Unit = { Text("Delete notebook?") }
private val deleteNotebookMessage: @Composable () -> Unit = { Text("Notes will move to Trash. Subfolders must be moved out first.") }
