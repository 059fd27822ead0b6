/*
 * Renders one lazy-list row by passing the note at index, the model and the showNotebook flag to
 * NoteCard, so one flag covers every row.
 */
package io.github.quatetix.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class NoteRowsItemWithNotebook(
    private val items: List<JSONObject>,
    private val model: NotesModel,
    private val showNotebook: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        NoteCard(note = items[index], model = model, showNotebook = showNotebook)
    }
}
