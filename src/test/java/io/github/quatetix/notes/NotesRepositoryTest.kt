/*
 * Checks the store's request rules directly through `NotesRepository.call`, with no screen
 * involved. Each test builds a few notes or notebooks with "create" and "create_book". It then
 * sends changing requests and reads the results back through "snapshot", "detail" or
 * "attachment_data". Refusals are checked by the `kind` of the thrown `NotesFailure`. Changing
 * requests carry the revision the caller last saw, so a test keeps the latest returned note
 * whenever it goes on changing the same note.
 */
package io.github.quatetix.notes

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The store's rules that the screens rest on, one request at a time. */
@RunWith(AndroidJUnit4::class)
class NotesRepositoryTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * repository object built on the test application's context.
     */
    private val repository = NotesRepository(ApplicationProvider.getApplicationContext())

    /**
     * Wraps the suspending `call` in `runBlocking` so each request has finished before the next
     * line runs, and spreads the pairs back into the vararg.
     */
    private fun call(name: String, vararg args: Pair<String, Any?>) = runBlocking { repository.call(name, *args) }

    /**
     * Lists note titles for a view, always passing "personal" as the id. So the "book" view here
     * means the personal notebook, and the query defaults to empty.
     */
    private fun titles(view: String, query: String = "") = call("snapshot", "view" to view, "id" to "personal", "query" to query).getJSONArray("notes").objects().map { it.getString("title") }

    /**
     * Runs the request and keeps whatever it threw. A missing exception or one that is not a
     * `NotesFailure` casts to null, and the assertion then fails against the expected kind.
     */
    private fun refused(kind: String, request: () -> Unit) {
        // `runCatching` turns a thrown exception into a result instead of ending the test.
        val failure = runCatching(request).exceptionOrNull()
        assertEquals(kind, (failure as? NotesFailure)?.kind)
    }

    @Test
    fun viewsFilterTrashAndSearchTitleTagsAndBody() {
        // "Kept" gets tag "pantry" and becomes a favorite, and "Gone" is trashed. The assertions
        // then expect trashed notes to appear only in the trash view and in no search. They also
        // expect a match on an uppercase tag query ("PANTRY") and on a partial body word ("lent").
        val kept = call("create", "title" to "Kept", "body" to "lentils", "book" to "personal").getJSONObject("note")
        // `put` changes the created JSONObject in place and returns it, so the save sends the
        // created note, with its revision, plus the new fields.
        call("save", "note" to kept.put("tags", JSONArray(listOf("pantry"))).put("favorite", true))
        val gone = call("create", "title" to "Gone", "body" to "", "book" to "personal").getJSONObject("note")
        call("trash", "uuid" to gone.getString("uuid"), "revision" to gone.getLong("revision"), "trashed" to true)
        assertEquals(listOf("Kept"), titles("all"))
        assertEquals(listOf("Gone"), titles("trash"))
        assertEquals(listOf("Kept"), titles("favorites"))
        assertEquals(listOf("Kept"), titles("book"))
        assertEquals(listOf("Kept"), titles("all", "PANTRY"))
        assertEquals(listOf("Kept"), titles("all", "lent"))
        assertEquals(emptyList<String>(), titles("all", "Gone"))
    }

    @Test
    fun staleRevisionIsRefusedForEveryChange() {
        val note = call("create", "title" to "Draft", "body" to "a", "book" to "personal").getJSONObject("note")
        // The copy made through `toString` is what gets saved, so `note` keeps the old revision,
        // and every later request built from `note` is one revision behind.
        call("save", "note" to JSONObject(note.toString()).put("body", "b"))
        refused("stale") { call("save", "note" to note) }
        refused("stale") { call("trash", "uuid" to note.getString("uuid"), "revision" to note.getLong("revision"), "trashed" to true) }
        refused("stale") { call("attach", "uuid" to note.getString("uuid"), "revision" to note.getLong("revision"), "name" to "a.txt", "data" to "") }
        // The body is still "b", so none of the three refused requests changed the stored note.
        assertEquals("b", call("detail", "uuid" to note.getString("uuid")).getJSONObject("note").getString("body"))
    }

    @Test
    fun imageLinksCarryBangAndDetachRemovesOnlyTheirLink() {
        var note = call("create", "title" to "Photos", "body" to "trip", "book" to "personal").getJSONObject("note")
        // Three bytes encoded with `NO_WRAP`, so the text has no trailing newline.
        val data = Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        // `note` is replaced by the returned note because the attach moved its revision; the
        // second attach would be refused as stale otherwise.
        note = call("attach", "uuid" to note.getString("uuid"), "revision" to note.getLong("revision"), "name" to "beach.png", "data" to data).getJSONObject("note")
        val result = call("attach", "uuid" to note.getString("uuid"), "revision" to note.getLong("revision"), "name" to "map.pdf", "data" to data)
        // Sorting by name gives "beach.png" before "map.pdf", so the destructuring assigns the
        // image first.
        val (image, pdf) = result.getJSONArray("attachments").objects().sortedBy { it.getString("name") }
        // Each attach appends its link on a new line after the body. Only the image link is
        // expected to start with "!".
        assertEquals("trip\n![beach.png](aurora-attachment://${image.getString("id")})\n[map.pdf](aurora-attachment://${pdf.getString("id")})", result.getJSONObject("note").getString("body"))
        note = result.getJSONObject("note")
        val detached = call("detach", "uuid" to note.getString("uuid"), "revision" to note.getLong("revision"), "id" to image.getString("id"))
        // Only the image link's text is removed, and its line break stays, which leaves an empty
        // line between "trip" and the PDF link.
        assertEquals("trip\n\n[map.pdf](aurora-attachment://${pdf.getString("id")})", detached.getJSONObject("note").getString("body"))
        // The PDF's data still decodes to the three bytes that were attached.
        assertEquals(3, Base64.decode(call("attachment_data", "id" to pdf.getString("id")).getString("data"), Base64.NO_WRAP).size)
    }

    @Test
    fun deletingANotebookTrashesItsNotesButNotWhileItHoldsAnother() {
        // "Inner" is nested in "Outer", and the only note sits in "Inner".
        val outer = call("create_book", "name" to "Outer", "parent" to null).getString("id")
        val inner = call("create_book", "name" to "Inner", "parent" to outer).getString("id")
        call("create", "title" to "Inside", "body" to "", "book" to inner)
        // "Outer" still holds "Inner", so the delete is refused with kind "book".
        refused("book") { call("delete_book", "id" to outer) }
        call("delete_book", "id" to inner)
        // Deleting "Inner" moved its note to the trash rather than removing it.
        assertEquals(listOf("Inside"), titles("trash"))
        call("delete_book", "id" to outer)
        // With both notebooks gone, "personal" is the only destination left.
        assertEquals(listOf("personal"), call("web_destinations").getJSONArray("destinations").objects().map { it.getString("id") })
    }
}
