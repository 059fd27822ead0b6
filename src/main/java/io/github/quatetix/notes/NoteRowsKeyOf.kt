/*
 * Maps a row index to a key by applying key to items[index].
 */
package io.github.quatetix.notes

import org.json.JSONObject

internal class NoteRowsKeyOf(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
