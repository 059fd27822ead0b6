/*
 * Content-type function that returns null for every note it receives.
 */
package io.github.quatetix.notes

import org.json.JSONObject

internal object NoteRowsNoContentType : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
