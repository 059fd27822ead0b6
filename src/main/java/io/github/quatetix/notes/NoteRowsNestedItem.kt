/*
 * Renders one lazy-list row by taking the note at index from items and passing it, with model, to
 * NoteCard.
 */
package io.github.quatetix.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class NoteRowsNestedItem(
    private val items: List<JSONObject>,
    private val model: NotesModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        NoteCard(note = items[index], model = model)
    }
}
