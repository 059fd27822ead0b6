/*
 * Draws the note screen for a NotesModel in one of three states: an unlock prompt for a locked
 * note, an edit form, or a rendered Markdown preview. Almost every change goes back to the model
 * through edit, place, trash, purge, protect, unlock and detach. Local remembered state holds only
 * dialog flags, the typed password and the body field's cursor. The body text is kept twice, as
 * model.body and as a local TextFieldValue, and the screen copies the model's text into the local
 * value whenever the two differ. A private String.inline helper styles inline Markdown for
 * MarkdownPreview, and the remaining private helpers each wrap a few model calls.
 */
package io.github.quatetix.notes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * While lockedUuid is set, the unlock prompt takes the place of the whole form, so the title,
 * body, details panel and attachments are not composed.
 */
@Composable
fun NoteEditor(model: NotesModel) {
    val context = LocalContext.current
    // The value is read once per composition, and the effect key, the mode button label and every
    // preview branch below all use this same value.
    val preview = model.preview
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Leaving edit mode drops focus and the keyboard, unless the note is locked.
    LaunchedEffect(preview, model.lockedUuid) {
        if (preview && model.lockedUuid == null) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }
    // Toggles the inline details panel, which is drawn above the body inside the scrolling column
    // rather than as a popup.
    val notebooksOpen = remember { mutableStateOf(false) }
    val passwordOpen = remember { mutableStateOf(false) }
    // Both the unlock field and the Protect dialog use this value. The Protect button, the
    // dialog's dismiss paths, unlockNote and clearAndProtect all reset it to empty, so one use
    // never pre-fills the other.
    val unlockPassword = remember { mutableStateOf("") }
    // These two flags share the confirmation dialog at the end of NoteEditor. When purgeConfirm is
    // set, it decides both the dialog's title and the action.
    val trashConfirm = remember { mutableStateOf(false) }
    val purgeConfirm = remember { mutableStateOf(false) }
    // Holds the body field's text and cursor. It is re-created when the note uuid changes, so
    // switching notes never carries over the previous selection.
    val localBody = remember(model.note?.optString("uuid")) { mutableStateOf(TextFieldValue(model.body)) }
    // When the model's body changes from outside the field, for example after switching notes, the
    // local value is replaced and the cursor moves to the end. A model body of "abc" gives a
    // cursor at 3. When both texts already match, the current selection is kept.
    if (localBody.value.text != model.body) localBody.value = TextFieldValue(model.body, TextRange(model.body.length))
    // If the document picker is cancelled, uri is null and nothing happens. Otherwise the chosen
    // uri is passed to attachment through model.launch.
    val attach = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { model.launch { attachment(model, context, it) } } }
    // The safe-drawing and IME padding keep the top bar and the formatting row clear of the system
    // bars and the on-screen keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            FilledTonalIconButton(onClick = model::back, shape = CircleShape) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) }
            Spacer(Modifier.weight(1f))
            Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface) {
                Row {
                    // The label names the mode the tap switches to, so "Edit" appears while
                    // previewing. The button is disabled while the note is locked or model.saving
                    // is true.
                    TextButton(onClick = model::togglePreview, enabled = model.lockedUuid == null && !model.saving, modifier = Modifier.testTag("note-edit-mode")) { Text(if (preview) "Edit" else "Done", color = MaterialTheme.colorScheme.onSurface) }
                    IconButton(onClick = { notebooksOpen.value = !notebooksOpen.value }, enabled = model.lockedUuid == null) { Icon(Icons.Rounded.FolderOpen, null) }
                }
            }
        }
        OperationFeedback(model)
        // A non-null lockedUuid is the only condition that selects the unlock prompt instead of
        // the editor.
        if (model.lockedUuid != null) {
            Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Lock, null, Modifier.size(42.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(20.dp))
                Text("Protected note", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Your content stays encrypted until you unlock it.", Modifier.padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(unlockPassword.value, { unlockPassword.value = it }, Modifier.testTag("unlock-password"), visualTransformation = PasswordVisualTransformation(), label = { Text("Password") }, singleLine = true)
                // The button stays disabled until something is typed. unlockNote empties the field
                // before it hands the bytes to the model.
                Button(onClick = { unlockNote(model, unlockPassword) }, modifier = Modifier.padding(top = 16.dp), enabled = unlockPassword.value.isNotEmpty()) {
                    Icon(Icons.Default.LockOpen, null); Spacer(Modifier.width(8.dp)); Text("Unlock")
                }
            }
        } else {
            // weight(1f) gives this scrolling column all the height not used by the top bar and,
            // in edit mode, the formatting row below it.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                // In preview a blank title is shown as "Untitled". Edit mode binds the field
                // straight to model.title and sends each keystroke to model.edit.
                if (preview) Text(model.title.ifBlank { "Untitled" }, Modifier.fillMaxWidth().padding(vertical = 12.dp).testTag("note-title-view"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                else OutlinedTextField(model.title, { model.edit(title = it) }, Modifier.fillMaxWidth().testTag("note-title"), textStyle = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold), placeholder = { Text("Title") }, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MaterialTheme.colorScheme.background, unfocusedBorderColor = MaterialTheme.colorScheme.background))
                if (notebooksOpen.value) {
                    // The collections are read from the workspace JSON on every recomposition
                    // while the panel is open. org.json's getJSONObject and getJSONArray throw
                    // JSONException if a key is missing.
                    val allBooks = model.snapshot.getJSONObject("workspace").getJSONArray("collections").objects()
                    var picker by remember { mutableStateOf(false) }
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (preview) {
                            // The label uses the name of the collection whose id equals
                            // model.book. If no collection matches, the label falls back to
                            // "Personal".
                            Text("Notebook · " + (allBooks.firstOrNull { it.getString("id") == model.book }?.getString("name") ?: "Personal"))
                            if (model.tags.isNotBlank()) Text("Tags · ${model.tags}")
                        } else {
                            Box {
                                TextButton({ picker = true }) { Text("Notebook · " + (allBooks.firstOrNull { it.getString("id") == model.book }?.getString("name") ?: "Personal")) }
                                DropdownMenu(picker, { picker = false }) {
                                    // Picking a notebook stores only its id through model.edit and
                                    // then closes the menu.
                                    allBooks.forEach { book -> DropdownMenuItem(text = { Text(book.getString("name")) }, onClick = { model.edit(book = book.getString("id")); picker = false }) }
                                }
                            }
                            OutlinedTextField(model.tags, { model.edit(tags = it) }, Modifier.fillMaxWidth(), label = { Text("Tags") }, singleLine = true)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Each chip sends the opposite of the model's current flag, so two
                                // quick taps put the flag back where it started.
                                FilterChip(model.favorite, { model.edit(favorite = !model.favorite) }, label = { Text("Favorite") })
                                FilterChip(model.pinned, { model.edit(pinned = !model.pinned) }, label = { Text("Pinned") })
                            }
                            // Only sections whose "collection" equals the current notebook id are
                            // listed. The Section button is hidden when none match, and a pick
                            // calls model.place with the section id.
                            val sections = model.snapshot.getJSONObject("workspace").getJSONArray("sections").objects().filter { it.getString("collection") == model.book }
                            var sectionPicker by remember { mutableStateOf(false) }
                            if (sections.isNotEmpty()) Box {
                                TextButton({ sectionPicker = true }) { Text("Section") }
                                DropdownMenu(sectionPicker, { sectionPicker = false }) {
                                    sections.forEach { section -> DropdownMenuItem(text = { Text(section.getString("name")) }, onClick = { model.place(section.getString("id")); sectionPicker = false }) }
                                }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // With both title and body blank, the button only sets
                                // model.error. Otherwise the picker opens, limited to PNG, JPEG,
                                // PDF and plain-text files.
                                TextButton(onClick = {
                                    if (model.title.isBlank() && model.body.isBlank()) model.error = "Write a title or note before attaching a file"
                                    else attach.launch(arrayOf("image/png", "image/jpeg", "application/pdf", "text/plain"))
                                }) { Text("Attach") }
                                // Offered only for notes that are not yet protected. The password
                                // is cleared before the dialog opens.
                                if (!model.protected) TextButton(onClick = { passwordOpen.value = true; unlockPassword.value = "" }) { Icon(Icons.Default.Lock, null); Text("Protect") }
                            }
                        }
                        // optBoolean treats a missing "trashed" key as false. Restore calls
                        // model.trash() directly without confirmation, while the two other actions
                        // go through the confirmation dialog.
                        if (model.note?.optBoolean("trashed") == true) {
                            TextButton(onClick = { model.trash() }) { Text("Restore") }
                            TextButton(onClick = { purgeConfirm.value = true }) { Text("Delete permanently") }
                        } else {
                            TextButton(onClick = { trashConfirm.value = true }) { Text("Move to Trash") }
                        }
                    } }
                    Spacer(Modifier.height(12.dp))
                }
                // Edit mode writes each change to localBody and to model.body, which keeps the two
                // texts equal so the check near the top of NoteEditor leaves the cursor alone.
                if (preview) Box(Modifier.testTag("note-preview")) { MarkdownPreview(model.body) }
                else OutlinedTextField(localBody.value, { localBody.value = it; model.edit(body = it.text) }, Modifier.fillMaxWidth().heightIn(min = 300.dp).testTag("note-body"), textStyle = MaterialTheme.typography.bodyLarge.copy(lineHeight = 27.sp), placeholder = { Text("Write…") }, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MaterialTheme.colorScheme.background, unfocusedBorderColor = MaterialTheme.colorScheme.background))
                // Tapping an attachment's name opens it through attachmentOpen inside
                // model.launch. The delete button, which calls detachNote, appears only in edit
                // mode.
                model.attachments.forEach { item -> Surface(Modifier.padding(vertical = 4.dp), RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) { Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) { TextButton({ model.launch { attachmentOpen(model, item, context) } }, Modifier.weight(1f)) { Text(item.getString("name")) }; if (!preview) IconButton({ detachNote(model, item) }) { Icon(Icons.Rounded.Delete, null) } } } }
                Spacer(Modifier.height(30.dp))
            }
            if (!preview) {
                LazyRow(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each pair is a button label and the markup that button inserts. "B", "I" and
                    // "Code" add their markup followed by "text", "H" and "List" add a prefix
                    // followed by "text", and "Link" gets its own placeholder.
                    for ((title, value) in listOf("B" to "**", "I" to "_", "H" to "# ", "List" to "- ", "Code" to "`", "Link" to "[")) item {
                        TextButton({
                            // The markup is always appended at the end of the body, whatever the
                            // cursor position. A body of "Hi" becomes "Hi**text" for B and
                            // "Hi[text](url)" for Link.
                            val next = "${model.body}$value${if (value == "[") "text](url)" else "text"}"
                            // Setting the local value with the cursor at the end gives it the same
                            // text the model gets next, so the later sync check does not replace
                            // it again.
                            localBody.value = TextFieldValue(next, TextRange(next.length))
                            model.edit(body = next)
                        }) { Text(title, fontWeight = if (title == "B") FontWeight.Bold else FontWeight.Normal) }
                    }
                }
            }
        }
    }
    // Save is enabled only once the password has at least 8 characters. Save runs clearAndProtect,
    // while Cancel and tapping outside the dialog close it and empty the password.
    if (passwordOpen.value) AlertDialog(onDismissRequest = { passwordOpen.value = false; unlockPassword.value = "" }, confirmButton = { TextButton(onClick = { clearAndProtect(model, unlockPassword, passwordOpen) }, enabled = unlockPassword.value.length >= 8) { Text("Save") } }, dismissButton = { TextButton({ passwordOpen.value = false; unlockPassword.value = "" }) { Text("Cancel") } }, title = { Text("Protect note") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Use at least 8 characters. Aurora cannot recover a forgotten password. Previously synced unprotected versions may remain on your server or in its backups."); OutlinedTextField(unlockPassword.value, { unlockPassword.value = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true) } })
    // Confirm purges when purgeConfirm is set and trashes otherwise. Every way of closing the
    // dialog clears both flags.
    if (trashConfirm.value || purgeConfirm.value) AlertDialog(onDismissRequest = { trashConfirm.value = false; purgeConfirm.value = false }, confirmButton = { TextButton({ if (purgeConfirm.value) model.purge() else model.trash(); trashConfirm.value = false; purgeConfirm.value = false }) { Text("Confirm") } }, dismissButton = { TextButton({ trashConfirm.value = false; purgeConfirm.value = false }) { Text("Cancel") } }, title = { Text(if (purgeConfirm.value) "Delete permanently?" else "Move to Trash?") }, text = { Text(if (purgeConfirm.value) "This deletion syncs to your other devices and cannot be undone in Aurora." else "You can restore this note from Trash.") })
}

/**
 * Renders Markdown one line at a time. Fence lines switch code mode on and off, heading and bullet
 * prefixes pick a style, and every other line goes through inline styling.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun MarkdownPreview(text: String) {
    val color = MaterialTheme.colorScheme.onSurface
    // Keyed on text, so the body is split into lines again only when it changes.
    val lines = remember(text) { text.lines() }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This is a plain local that starts false on every composition. Any line whose trimmed
        // text starts with three backticks flips it and is not drawn. If a fence is never closed,
        // every line after it is shown as code.
        var codeBlock = false
        lines.forEach { line ->
            if (line.trim().startsWith("```")) { codeBlock = !codeBlock; return@forEach }
            if (codeBlock) {
                // Code lines are drawn exactly as written, with no inline Markdown styling.
                Text(line, Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)).padding(8.dp), fontFamily = FontFamily.Monospace)
            } else when {
                line.startsWith("### ") -> Text(line.drop(4), style = MaterialTheme.typography.titleMedium, color = color)
                line.startsWith("## ") -> Text(line.drop(3), style = MaterialTheme.typography.titleLarge, color = color)
                line.startsWith("# ") -> Text(line.drop(2), style = MaterialTheme.typography.headlineSmall, color = color)
                // Both "- " and "* " become a "• " bullet, and the rest of the line is styled
                // inline.
                line.startsWith("- ") || line.startsWith("* ") -> Text(AnnotatedString("• ") + line.drop(2).inline())
                else -> Text(line.inline())
            }
        }
        // An empty body still gives one empty line, since "".lines() returns [""], so the hint
        // appears. A body made only of spaces shows the hint as well.
        if (lines.size == 1 && lines.first().isBlank()) Text("Write in Markdown to see a preview", color = color.copy(alpha = 0.45f))
    }
}

/**
 * Scans left to right for inline code, bold, links, italics and bare http or https URLs. The fold
 * carries the offset just past the previous match, and the plain text before each match is copied
 * unchanged. For "a **b** c", the match covers 2..6, so "a " is copied, "b" is made bold, the fold
 * returns 7, and " c" is appended at the end.
 */
private fun String.inline(): AnnotatedString = buildAnnotatedString {
    Regex("""`[^`]+`|\*\*[^*]+\*\*|\[[^]]+]\([^)]+\)|_[^_]+_|https?://\S+""").findAll(this@inline).toList().fold(0) { offset, match ->
        append(substring(offset, match.range.first))
        val value = match.value
        // Each branch strips the markers before appending. Links and bare URLs get a "URL" string
        // annotation around their text, and a bare URL's annotation is the URL itself.
        when {
            value.startsWith("`") -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color.LightGray.copy(alpha = .35f))) { append(value.drop(1).dropLast(1)) }
            value.startsWith("**") -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(value.drop(2).dropLast(2)) }
            value.startsWith("[") -> { val title = value.substringAfter("[").substringBefore("]"); val url = value.substringAfter("](").dropLast(1); pushStringAnnotation("URL", url); withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(title) }; pop() }
            value.startsWith("_") -> withStyle(SpanStyle(fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)) { append(value.drop(1).dropLast(1)) }
            else -> { pushStringAnnotation("URL", value); append(value); pop() }
        }
        // The next unmatched text starts just after this match, and the value returned by the
        // final step is where the trailing remainder begins.
        match.range.last + 1
    }.let { append(substring(it)) }
}

/**
 * Kotlin's toByteArray encodes as UTF-8. The field is emptied before model.unlock runs, so it is
 * empty whatever unlock does.
 */
private fun unlockNote(model: NotesModel, password: MutableState<String>) {
    val bytes = password.value.toByteArray()
    password.value = ""
    model.unlock(bytes)
}

/**
 * Opens the note by its "id" and then clears the given flag.
 */
private fun openNote(model: NotesModel, note: JSONObject, state: MutableState<Boolean>) {
    model.open(note.getString("id"))
    state.value = false
}

/**
 * Lists a Tasks entry first, then one entry per section in list order. Each pick calls model.place
 * and closes the menu through state.
 */
@Composable
private fun ColumnScope.NoteMenuItems(
    model: NotesModel,
    list: List<JSONObject>,
    state: MutableState<Boolean>,
) {
    // A null section means the note is filed under Tasks rather than under a section.
    DropdownMenuItem(text = { Text("Tasks") }, onClick = {
        model.place(null)
        state.value = false
    })
    list.forEach { section ->
        DropdownMenuItem(text = { Text(section.getString("name")) }, onClick = {
            model.place(section.getString("id"))
            state.value = false
        })
    }
}

/**
 * Makes the same two writes as the body field in NoteEditor, local value first and then the model.
 */
private fun noteEdited(
    model: NotesModel,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
    model.edit(body = value.text)
}

/**
 * Detaches by the attachment's "id" field only.
 */
private fun detachNote(model: NotesModel, attachment: JSONObject) {
    model.detach(attachment.getString("id"))
}

private fun insertFormatting(
    name: String,
    markup: String,
    model: NotesModel,
    state: MutableState<TextFieldValue>,
) {
    // min and max put the bounds in order even when the selection was made backwards.
    val start = state.value.selection.min
    val end = state.value.selection.max
    val selected = state.value.text.substring(start, end)
    // Headings and list items only get a prefix; other markup wraps the selection.
    val replacement = when (name) {
        "Link" -> "[$selected](https://)"
        "H", "List" -> "$markup$selected"
        else -> "$markup$selected$markup"
    }
    val body = state.value.text.replaceRange(start, end, replacement)
    // The selection collapses to a cursor just after the inserted text.
    state.value = TextFieldValue(
        text = body,
        selection = TextRange(start + replacement.length),
    )
    model.edit(body = body)
}

/**
 * The order matters: the bytes are copied before the field is emptied, and the dialog closes
 * before model.protect runs.
 */
private fun clearAndProtect(
    model: NotesModel,
    password: MutableState<String>,
    confirm: MutableState<Boolean>,
) {
    val bytes = password.value.toByteArray()
    password.value = ""
    confirm.value = false
    model.protect(bytes)
}

/**
 * Purges when confirmPurge is set and trashes otherwise, then clears both flags.
 */
private fun purgeOrTrash(
    model: NotesModel,
    confirmPurge: MutableState<Boolean>,
    dialog: MutableState<Boolean>,
) {
    if (confirmPurge.value) model.purge() else model.trash()
    dialog.value = false
    confirmPurge.value = false
}

/**
 * A simpler line renderer with no inline styling. Fences count only at the start of a line, since
 * the line is not trimmed, and only "- " becomes a bullet.
 */
@Composable
private fun PlainMarkdownPreview(markdown: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        var code = false
        // Heading detection still runs inside code blocks, where it only switches the font to
        // monospace.
        markdown.lines().forEach { line ->
            if (line.startsWith("```")) {
                code = !code
                return@forEach
            }
            // The heading level is the count of leading '#' characters, accepted only when it is 1
            // to 6 and followed by a space. "## Title" gives 2 and the text "Title", while "#x"
            // and seven '#' characters give null and are shown as plain text.
            val heading = line.takeWhile { it == '#' }.length.takeIf {
                it in 1..6 && line.getOrNull(it) == ' '
            }
            val text = when {
                heading != null -> line.drop(heading + 1)
                line.startsWith("- ") -> "• " + line.removePrefix("- ")
                else -> line
            }
            // Heading size is 30 minus twice the level, so level 1 is 28sp and level 6 is 18sp.
            // Other lines are 16sp.
            Text(
                text,
                Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = if (heading == null) 16.sp else (30 - heading * 2).sp,
                fontWeight = if (heading == null) FontWeight.Normal else FontWeight.Bold,
                fontFamily = if (code) FontFamily.Monospace else FontFamily.Default,
            )
        }
    }
}
