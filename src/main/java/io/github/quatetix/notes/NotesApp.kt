package io.github.quatetix.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.PageDestination
import org.json.JSONObject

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

@Composable
fun NotesApp(model: NotesModel) {
    val focusManager = LocalFocusManager.current
    // A screen change drops the focus (and so the keyboard) of the screen left behind.
    DisposableEffect(model.screen) {
        focusManager.clearFocus()
        NotesAppDisposable()
    }
    BackHandler(model.screen != "home") {
        when (model.screen) {
            "editor" -> model.back()
            else -> model.home()
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (model.screen) {
            "editor" -> NoteEditor(model)
            "settings" -> NotesSettings(model, model::closeSettings)
            "list" -> NotesList(model)
            else -> NotesHome(model)
        }
    }
    // The editor shows its own feedback.
    if (model.screen != "editor") OperationFeedback(model)
}

@Composable
fun OperationFeedback(model: NotesModel) {
    val message = model.error ?: return
    AlertDialog(
        onDismissRequest = { model.error = null },
        title = { Text(message) },
        text = retainedText,
        confirmButton = { TextButton({ model.error = null }, content = okButtonLabel) },
        // A draft whose save failed is still dirty; it can be kept as a separate note.
        dismissButton = { if (model.screen == "editor" && model.dirty) TextButton({ model.error = null; model.saveCopy() }, content = saveDraftCopyLabel) },
    )
}

@Composable
private fun StatusLine(model: NotesModel) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(model.status, Modifier.testTag("status"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        if (model.loading || model.syncing) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp).testTag("loading"))
    }
}

@Composable
private fun NameDialog(title: String, close: () -> Unit, create: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, Modifier.testTag("name-field"), label = nameLabel, singleLine = true) },
        confirmButton = { TextButton({ create(name.trim()); close() }, enabled = name.isNotBlank(), content = createLabel) },
        dismissButton = { TextButton(close, content = cancelLabel) },
    )
}

@Composable
private fun NotesHome(model: NotesModel) {
    val workspace = model.snapshot.getJSONObject("workspace")
    val books = workspace.getJSONArray("collections").objects()
    var adding by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf<String?>(null) }
    Scaffold(containerColor = MaterialTheme.colorScheme.background, floatingActionButton = { FloatingActionButton(model::create, content = newNoteIcon) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Notes", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    IconButton({ model.sync(true) }, enabled = !model.syncing, content = syncIcon)
                    IconButton({ adding = !adding }, content = addIcon)
                    IconButton({ model.settings() }) { Icon(Icons.Default.Settings, "Settings") }
                }
                if (adding) Row {
                    TextButton({ adding = false; naming = "New notebook" }, content = newNotebookLabel)
                    TextButton({ adding = false; naming = "New group" }, content = newGroupLabel)
                }
                StatusLine(model)
            }
            item { NotebookOverview(books, model) }
            item(content = myNotebooksHeader)
            item { NotebookTree(books, workspace.getJSONArray("folders").objects(), model) }
            item { Spacer(Modifier.padding(40.dp)) }
        }
    }
    naming?.let { title -> NameDialog(title, { naming = null }) { if (title == "New group") model.createGroup(it) else model.createBook(it) } }
}

@Composable
private fun NotesList(model: NotesModel) {
    val workspace = model.snapshot.getJSONObject("workspace")
    val books = workspace.getJSONArray("collections").objects()
    val book = books.firstOrNull { model.view == "book" && it.getString("id") == model.viewId }
    val notes = model.snapshot.getJSONArray("notes").objects()
    var adding by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    val title = when (model.view) {
        "recent" -> "Recent"
        "favorites" -> "Favorites"
        "trash" -> "Trash"
        "book" -> book?.getString("name") ?: "Notebook"
        else -> "All notes"
    }
    Scaffold(containerColor = MaterialTheme.colorScheme.background, floatingActionButton = { if (model.view != "trash") FloatingActionButton(model::create, content = newNoteIcon) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(model::home, content = backIcon)
                Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                IconButton({ model.sync(true) }, enabled = !model.syncing, content = syncIcon)
                if (book != null) {
                    IconButton({ adding = !adding }, content = addIcon)
                    IconButton({ info = true }, content = notebookOptionsIcon)
                }
            }
            if (adding) Row {
                TextButton({ adding = false; naming = "New section" }) { Text("New section") }
                TextButton({ adding = false; naming = "New notebook" }, content = newNotebookLabel)
            }
            OutlinedTextField(model.query, model::search, Modifier.fillMaxWidth().testTag("search"), placeholder = { Text("Search notes") }, leadingIcon = searchIcon,
                trailingIcon = { if (model.query.isNotEmpty()) IconButton({ model.search("") }, content = clearSearchIcon) }, singleLine = true)
            StatusLine(model)
            LazyColumn(Modifier.weight(1f)) {
                if (book == null) {
                    val keys = NoteRowsKeyOfWithNotebook({ it.getString("uuid") }, notes)
                    items(notes.size, { keys(it)!! }, NoteRowsTypeOfWithNotebook(NoteRowsNoContentType, notes)) { NoteRowsItemWithNotebook(notes, model, true)(this, it) }
                } else {
                    val columns = book.optString("layout") == "columns"
                    val members = workspace.getJSONObject("members")
                    val sections = workspace.getJSONArray("sections").objects().filter { it.getString("collection") == book.getString("id") }
                    sections.forEach { section ->
                        item { SectionHeading(section.getString("name")) }
                        val filed = notes.filter { members.optString(it.getString("uuid")) == section.getString("id") }
                        if (columns) noteColumns(filed, model)
                        else {
                            val keys = NoteRowsNestedKeyOf({ it.getString("uuid") }, filed)
                            items(filed.size, { keys(it)!! }, NoteRowsNestedTypeOf(NoteRowsNoContentType, filed)) { NoteRowsNestedItem(filed, model)(this, it) }
                        }
                    }
                    val rest = notes.filter { note -> sections.none { members.optString(note.getString("uuid")) == it.getString("id") } }
                    item(content = notesSectionHeader)
                    if (columns) noteColumns(rest, model)
                    else {
                        val keys = NoteRowsKeyOf({ it.getString("uuid") }, rest)
                        items(rest.size, { keys(it)!! }, NoteRowsTypeOf(NoteRowsNoContentType, rest)) { NoteRowsItem(rest, model)(this, it) }
                    }
                }
                if (model.snapshot.optBoolean("more")) item { Button({ model.refresh(true) }, Modifier.fillMaxWidth().padding(vertical = 8.dp), content = loadMoreLabel) }
                item { Spacer(Modifier.padding(40.dp)) }
            }
        }
    }
    naming?.let { kind -> NameDialog(kind, { naming = null }) { if (kind == "New section") model.section(it) else model.createBook(it, model.viewId) } }
    if (info && book != null) NotebookInfo(model, book, books, workspace.getJSONArray("folders").objects(), { info = false }) { info = false; deleting = true }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = deleteNotebookTitle,
        text = deleteNotebookMessage,
        confirmButton = { TextButton({ deleting = false; model.deleteBook(model.viewId) }, content = deleteLabel) },
        dismissButton = { TextButton({ deleting = false }, content = cancelDeleteLabel) },
    )
}

/** The Columns layout: two notes to a row. */
private fun LazyListScope.noteColumns(notes: List<JSONObject>, model: NotesModel) {
    val rows = notes.chunked(2)
    items(rows.size, { "row:" + rows[it].first().getString("uuid") }) { index ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            rows[index].forEach { Box(Modifier.weight(1f)) { NoteCard(it, model) } }
            if (rows[index].size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun NotebookInfo(model: NotesModel, book: JSONObject, books: List<JSONObject>, groups: List<JSONObject>, close: () -> Unit, delete: () -> Unit) {
    var name by remember { mutableStateOf(book.getString("name")) }
    var parent by remember { mutableStateOf(book.optString("folder").takeIf { !book.isNull("folder") && it.isNotBlank() }) }
    var pinned by remember { mutableStateOf(book.optBoolean("pinned")) }
    var layout by remember { mutableStateOf(book.optString("layout", "list")) }
    var picker by remember { mutableStateOf(false) }
    val parents = groups + books.filter { it.getString("id") != book.getString("id") }
    AlertDialog(
        onDismissRequest = close,
        title = notebookInfoLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.testTag("book-name"), label = nameFieldLabel, singleLine = true)
                Box {
                    TextButton({ picker = true }) { Text("Inside · " + (parents.firstOrNull { it.getString("id") == parent }?.getString("name") ?: "Top level")) }
                    DropdownMenu(picker, { picker = false }) {
                        DropdownMenuItem(text = topLevelLabel, onClick = { parent = null; picker = false })
                        parents.forEach { option -> DropdownMenuItem(text = { Text(option.getString("name")) }, onClick = { parent = option.getString("id"); picker = false }) }
                    }
                }
                Row(Modifier.clickable { pinned = !pinned }, verticalAlignment = Alignment.CenterVertically) { Checkbox(pinned, { pinned = it }); Text("Pin to overview") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(layout == "list", { layout = "list" }, label = listLabel)
                    FilterChip(layout == "columns", { layout = "columns" }, label = columnsLabel)
                }
                TextButton(delete, content = deleteNotebookButtonLabel)
            }
        },
        confirmButton = { TextButton({ model.configureBook(book.getString("id"), name.trim(), parent, pinned, layout); close() }, enabled = name.isNotBlank(), content = saveLabel) },
        dismissButton = { TextButton(close, content = cancelEditLabel) },
    )
}

/** Saves a link shared to the app as a note in the notebook the person picks. */
@Composable
fun SharedPageDialog(model: NotesModel, url: String, title: String, close: () -> Unit) {
    var destinations by remember { mutableStateOf(emptyList<PageDestination>()) }
    var chosen by remember { mutableStateOf("personal") }
    var saving by remember { mutableStateOf(false) }
    LaunchedEffect(url) { model.launch { destinations = model.webDestinations() } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Save page to Notes") },
        text = {
            Column {
                Text(title.ifBlank { url }, Modifier.padding(bottom = 8.dp), fontWeight = FontWeight.SemiBold)
                destinations.forEach { destination ->
                    Row(Modifier.fillMaxWidth().clickable { chosen = destination.id }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(chosen == destination.id, { chosen = destination.id })
                        Text(destination.label)
                    }
                }
            }
        },
        confirmButton = { TextButton({ saving = true; model.captureWeb(url, title, chosen, close) { saving = false } }, enabled = !saving && destinations.any { it.id == chosen }, content = saveLabel) },
        dismissButton = { TextButton(close, content = cancelLabel) },
    )
}
