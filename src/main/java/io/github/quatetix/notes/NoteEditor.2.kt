package io.github.quatetix.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private fun unlockNote(model: NotesModel, password: MutableState<String>) {
    // The field is emptied before the model call, so the typed password does not stay in UI state
    // even if the call throws.
    val bytes = password.value.toByteArray()
    password.value = ""
    model.unlock(bytes)
}

private fun openNote(model: NotesModel, note: JSONObject, state: MutableState<Boolean>) {
    model.edit(noteId = note.getString("id"))
    state.value = false
}

@Composable
private fun ColumnScope.NoteMenuItems(
    model: NotesModel,
    list: List<JSONObject>,
    state: MutableState<Boolean>,
) {
    // A null place means the note is filed under Tasks rather than under another note.
    DropdownMenuItem(text = { Text("Tasks") }, onClick = {
        model.place(null)
        state.value = false
    })
    list.forEach { note ->
        DropdownMenuItem(text = { Text(note.getString("name")) }, onClick = {
            model.place(note.getString("id"))
            state.value = false
        })
    }
}

private fun noteEdited(
    model: NotesModel,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
    model.edit(body = value.text)
}

private fun detachNote(model: NotesModel, note: JSONObject) {
    model.detach(note.getString("id"))
}

private fun insertFormatting(
    name: String,
    markup: String,
    model: NotesModel,
    state: MutableState<TextFieldValue>,
) {
    // min and max keep start before end even when the selection was dragged backwards.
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
    // The caret goes after the inserted text. For example, selecting "abc" at 0..3 with "**" gives
    // "**abc**" and a caret at 7.
    state.value = TextFieldValue(
        text = body,
        selection = TextRange(start + replacement.length),
    )
    model.edit(body = body)
}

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

private fun purgeOrTrash(
    model: NotesModel,
    confirmPurge: MutableState<Boolean>,
    dialog: MutableState<Boolean>,
) {
    if (confirmPurge.value) model.purge() else model.trash()
    // Both flags are reset whichever branch ran, so the dialog reopens in trash mode.
    dialog.value = false
    confirmPurge.value = false
}

@Composable
private fun MarkdownPreview(markdown: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        var code = false
        markdown.lines().forEach { line ->
            if (line.startsWith("```")) {
                // Fence lines only switch monospace on or off and are never shown themselves.
                code = !code
                return@forEach
            }
            // Only 1 to 6 leading '#' followed by a space count as a heading, so "#tag" and
            // "#######" stay plain text. Size is 30 - 2 × level: "# " gives 28sp, "###### " gives
            // 18sp.
            val heading = line.takeWhile { it == '#' }.length.takeIf {
                it in 1..6 && line.getOrNull(it) == ' '
            }
            val text = when {
                heading != null -> line.drop(heading + 1)
                line.startsWith("- ") -> "• " + line.removePrefix("- ")
                else -> line
            }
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
