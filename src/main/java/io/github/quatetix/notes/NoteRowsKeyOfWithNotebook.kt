/*
 * Maps a row index to the String key that key computes for items[index].
 */
package io.github.quatetix.notes

import org.json.JSONObject

internal class NoteRowsKeyOfWithNotebook(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
