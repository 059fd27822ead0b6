/*
 * Key function that returns null for every note, whatever its content.
 */
package io.github.quatetix.notes

import org.json.JSONObject

internal object NoteRowsNoKey : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
