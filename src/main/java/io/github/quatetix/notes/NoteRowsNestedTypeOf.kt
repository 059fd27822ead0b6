/*
 * Maps a row index to the content type that contentType computes for items[index].
 */
package io.github.quatetix.notes

import org.json.JSONObject

internal class NoteRowsNestedTypeOf(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
