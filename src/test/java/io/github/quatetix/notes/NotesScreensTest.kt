/*
 * Drives the whole app through `MainActivity` with the Compose test rule under Robolectric. Taps
 * and typing go through the helpers in NotesTestSupport. Setup and checks often skip the screens:
 * `app.call` sends requests straight to the store, and `app.model` exposes the activity's
 * NotesModel state. Since store work runs off the main thread, every step that depends on it waits
 * with `until`, `await` or `tap` instead of asserting at once. A test that changes the store
 * behind the screen's back calls `model.refresh()` before looking for the change on screen.
 */
package io.github.quatetix.notes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
class NotesScreensTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the cached factory is cleared before the
     * activity and its model are created.
     */
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /** The add button, then New section, New notebook or New group, named in the Name dialog. */
    private fun create(kind: String, name: String) {
        app.onNodeWithContentDescription("Create notebook or section").performClick()
        app.tap(kind)
        app.type("name-field", name)
        app.tap("Create")
    }

    /**
     * Clicks the clickable node that shares a parent with the edit-mode toggle. `onNode` needs
     * exactly one such node, or it fails.
     */
    private fun openPanel() = app.onNode(hasClickAction() and hasAnySibling(hasTestTag("note-edit-mode"))).performClick()

    /**
     * Reads the "all" view straight from the store and returns the first note with this exact
     * title, or null, so trashed notes are never found here.
     */
    private fun stored(title: String) = app.call("snapshot", "view" to "all").getJSONArray("notes").objects().firstOrNull { it.getString("title") == title }

    @Test
    fun startShowsOverviewAndNotebooks() {
        // Every overview entry and the default notebook must be on screen without any setup.
        listOf("All notes", "Recent", "Favorites", "Trash", "My Notebooks", "Personal").forEach { app.onNodeWithText(it).assertExists() }
    }

    @Test
    @Config(qualifiers = "+night")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkThemeFollowsTheSystem() {
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The pixel 4 px in from the bottom-left corner is expected to be the dark background
        // color.
        assertEquals(AuroraTokens.darkBackground.toArgb(), bitmap.getPixel(4, view.height - 4))
    }

    @Test
    fun browseOpensListAndBackReturns() {
        // The note is made in the store directly, so the screen only learns of it after `refresh`.
        app.note("Groceries", "milk")
        app.model.refresh()
        // Waits until the semantics of the all-notes entry mention 1, the count it shows after the
        // refresh, before opening it.
        app.until { app.onNodeWithTag("view:all").fetchSemanticsNode().config.toString().contains("1") }
        app.onNodeWithTag("view:all").performClick()
        app.await("Groceries")
        app.onNodeWithContentDescription("Back to notebooks").performClick()
        app.await("My Notebooks")
    }

    @Test
    fun treeExpansionPersists() {
        // Builds a group holding "Projects", which holds "Launch", all through the store.
        val group = app.call("create_group", "name" to "Work").getString("id")
        val outer = app.call("create_book", "name" to "Projects", "parent" to group).getString("id")
        app.call("create_book", "name" to "Launch", "parent" to outer)
        app.model.refresh()
        app.await("Launch")
        // The inner node is collapsed first so that both collapsed states exist before the
        // activity is recreated.
        app.onNodeWithContentDescription("Collapse Projects").performClick()
        app.until { !app.shows("Launch") }
        app.onNodeWithContentDescription("Collapse Work").performClick()
        app.until { !app.shows("Projects") }
        // Recreating the activity checks that expansion state outlives it. "Projects" stays
        // hidden, and expanding "Work" alone leaves "Launch" hidden because its parent is still
        // collapsed.
        app.activityRule.scenario.recreate()
        app.await("Work")
        assertFalse(app.shows("Projects"))
        app.onNodeWithContentDescription("Expand Work").performClick()
        app.await("Projects")
        assertFalse(app.shows("Launch"))
    }

    @Test
    fun searchAndLoadMore() {
        // 56 notes in all. The list expects 50 on the first page with `more` set, then all 56 and
        // `more` cleared after one load.
        repeat(55) { app.note("Note $it") }
        app.note("Needle", "haystack")
        app.tap("All notes")
        app.until { app.model.snapshot.optBoolean("more") }
        assertEquals(50, app.model.snapshot.getJSONArray("notes").length())
        // The list only composes what is near the viewport, so the load button has to be scrolled
        // into existence before `tap` can find it.
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Load more notes"))
        app.tap("Load more notes")
        app.until { app.model.snapshot.getJSONArray("notes").length() == 56 && !app.model.snapshot.getBoolean("more") }
        // "hay" matches only the body of "Needle", so note titles disappear from the results.
        app.type("search", "hay")
        app.until { !app.shows("Note 1") }
        app.await("Needle")
        app.onNodeWithContentDescription("Clear search").performClick()
        // Clearing the search goes back to the paged list, with `more` set again.
        app.until { app.model.snapshot.optBoolean("more") }
    }

    @Test
    fun newNoteSavesItselfIntoItsNotebook() {
        // The new note is started from inside "Personal", which is why the store files it there.
        app.tap("Personal")
        app.onNodeWithContentDescription("New note").performClick()
        app.type("note-title", "Trip")
        app.type("note-body", "Pack boots")
        // `note` becomes non-null once the editor's note exists in the store, and `dirty` clears
        // once the typed text is saved.
        app.until { !app.model.dirty && app.model.note != null }
        app.model.back()
        // The body text shows in the notebook's list after going back.
        app.await("Pack boots")
        assertEquals("personal", stored("Trip")!!.getString("notebook"))
    }

    @Test
    fun newNoteWhoseFirstSaveFailsIsNotCreatedTwice() {
        // The store takes the new note but refuses to rewrite it, so the first save after create fails.
        val db = app.model.repository.store.writableDatabase
        // The trigger aborts any insert whose key already exists in `items`, so the first insert
        // of the new note passes, and the save that follows is refused.
        db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON items WHEN NEW.key IN (SELECT key FROM items) BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        app.onNodeWithContentDescription("New note").performClick()
        app.type("note-title", "Trip")
        // The refused save shows the retained-notes dialog, which must be dismissed before typing
        // again.
        app.await("Your notes are retained")
        app.tap("OK")
        // Without the trigger, the next keystrokes save normally.
        db.execSQL("DROP TRIGGER refuse")
        app.type("note-body", "Pack boots")
        app.until { !app.model.dirty }
        // Exactly one note with the typed body exists, so the recovery reused the note made at
        // creation instead of creating another one.
        assertEquals(listOf("Pack boots"), app.call("snapshot").getJSONArray("notes").objects().map { it.getString("body") })
    }

    @Test
    fun editPreviewAndFields() {
        // "Kitchen" has no parent and is the notebook the note is moved into below.
        val book = app.call("create_book", "name" to "Kitchen").getString("id")
        app.note("Soup", "# Recipe\n**salt**")
        app.tap("All notes")
        app.open("Soup")
        app.await("Recipe")
        // Preview renders the Markdown, so the heading text shows without its "# " marker.
        assertFalse(app.shows("# Recipe"))
        app.onNodeWithTag("note-edit-mode").performClick()
        app.onNodeWithTag("note-title").performTextReplacement("Soup pot")
        openPanel()
        // The notebook row is labelled with the current notebook's name, here "Personal".
        app.tap("Notebook · Personal")
        app.tap("Kitchen")
        app.onNode(hasText("Tags")).performTextInput("food")
        app.tap("Favorite")
        app.tap("Pinned")
        // "B" is the bold tool. The wait below expects it to have appended text ending in
        // "**text", which also shows that the earlier panel changes were saved by then.
        app.tap("B")
        app.until { stored("Soup pot")?.getString("body")?.endsWith("**text") == true }
        val note = stored("Soup pot")!!
        assertEquals(book, note.getString("notebook"))
        assertEquals("food", note.getJSONArray("tags").getString(0))
        assertTrue(note.getBoolean("favorite"))
    }

    @Test
    fun sectionsGroupNotebookList() {
        app.note("Draft plan")
        app.tap("Personal")
        create("New section", "Ideas")
        app.await("Ideas")
        app.open("Draft plan")
        app.onNodeWithTag("note-edit-mode").performClick()
        openPanel()
        app.tap("Section")
        app.onNode(hasText("Ideas") and hasClickAction()).performClick()
        // One entry in the workspace `members` means the note is now filed in the section.
        app.until { app.call("snapshot").getJSONObject("workspace").getJSONObject("members").length() == 1 }
        // Filing leaves the revision the editor holds, so the same visit still saves.
        app.onNodeWithTag("note-title").performTextReplacement("Draft plan 2025")
        app.until { stored("Draft plan 2025") != null && !app.model.dirty }
        // No error was raised by the save that followed the filing.
        assertEquals(null, app.model.error)
        app.model.back()
        app.await("Notes")
        // In the notebook list, "Ideas" is expected above the filed note and the "Notes" text
        // below it, so the section's notes come before the rest.
        val ideas = app.onNodeWithText("Ideas").fetchSemanticsNode().boundsInRoot.top
        assertTrue(ideas < app.onNodeWithText("Draft plan 2025").fetchSemanticsNode().boundsInRoot.top)
        assertTrue(app.onNodeWithText("Notes").fetchSemanticsNode().boundsInRoot.top > app.onNodeWithText("Draft plan 2025").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun trashRestoreAndPurge() {
        app.note("Old receipt")
        app.tap("All notes")
        app.open("Old receipt")
        openPanel()
        app.tap("Move to Trash")
        // Moving to the trash asks for confirmation first.
        app.tap("Confirm")
        app.until { !app.shows("Old receipt") }
        app.model.home()
        app.tap("Trash")
        app.open("Old receipt")
        openPanel()
        app.tap("Restore")
        // The restore put the note back in the all view.
        app.until { app.call("snapshot", "view" to "all").getJSONArray("notes").length() == 1 }
        // The note is trashed again through the store with its current revision, and `refresh`
        // lets the screen catch up before it is opened from the trash.
        app.call("trash", "uuid" to stored("Old receipt")!!.getString("uuid"), "revision" to stored("Old receipt")!!.getLong("revision"), "trashed" to true)
        app.model.refresh()
        app.open("Old receipt")
        openPanel()
        app.tap("Delete permanently")
        // Permanent deletion asks again, with its own dialog, before the trash empties.
        app.await("Delete permanently?")
        app.tap("Confirm")
        app.until { app.call("snapshot", "view" to "trash").getJSONArray("notes").length() == 0 }
    }

    @Test
    fun attachOpenAndRemoveFile() {
        app.onNodeWithContentDescription("New note").performClick()
        openPanel()
        app.tap("Attach")
        // Attaching to an empty note is refused with a message, and nothing is picked.
        app.await("Write a title or note before attaching a file")
        app.tap("OK")
        app.type("note-title", "Scan")
        app.tap("Attach")
        val activity = shadowOf(app.activity)
        // Robolectric records the picker started for a result, and `receiveResult` answers it with
        // a file URI as if the user had chosen that file.
        val picker = activity.nextStartedActivityForResult
        val file = File(app.activity.cacheDir, "scan.txt").apply { writeText("scanned text") }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
        app.await("scan.txt")
        // Attaching also writes a link to the file into the saved body.
        assertTrue(stored("Scan")!!.getString("body").contains("[scan.txt](aurora-attachment://"))
        app.tap("scan.txt")
        // Tapping the attachment starts a view intent, and its data URI must read back the file's
        // original contents.
        app.until { activity.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = activity.nextStartedActivity
        assertEquals("scanned text", app.activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        // The remove control is the clickable node next to the attachment's name, and removing the
        // attachment also drops its link from the body.
        app.onNode(hasClickAction() and hasAnySibling(hasText("scan.txt"))).performClick()
        app.until { !app.shows("scan.txt") }
        assertFalse(stored("Scan")!!.getString("body").contains("aurora-attachment"))
    }

    @Test
    fun failedSaveKeepsDraftAsCopy() {
        val note = app.note("Shared list", "eggs")
        app.tap("All notes")
        app.open("Shared list")
        app.onNodeWithTag("note-edit-mode").performClick()
        // The store saves a change to the same note from outside the editor, so the editor's
        // revision is now stale and its next save is refused.
        app.call("save", "note" to JSONObject(note.toString()).put("body", "eggs, changed elsewhere"))
        app.type("note-body", " and bread")
        app.await("Your notes are retained")
        app.await("This note changed elsewhere", substring = true)
        app.tap("Save draft as copy")
        app.until { app.call("snapshot").getJSONArray("notes").length() == 2 }
        // The copy holds the editor's draft ("and bread") without the outside change, so the two
        // notes stay apart.
        assertTrue(app.call("snapshot").getJSONArray("notes").objects().any { it.getString("body").contains("and bread") && !it.getString("body").contains("changed") })
    }

    @Test
    fun notebooksCreateConfigureAndDelete() {
        // A group, then "Travel", then "Japan" created while "Travel" is open, so "Japan" sits
        // inside it.
        create("New group", "Holidays")
        app.await("Holidays")
        create("New notebook", "Travel")
        app.tap("Travel")
        create("New notebook", "Japan")
        // The options apply to the open notebook, which holds "Japan", so the rename to "Trips"
        // and the settings land on it.
        app.onNodeWithContentDescription("Notebook options").performClick()
        app.onNodeWithTag("book-name").performTextClearance()
        app.type("book-name", "Trips")
        app.tap("Pin to overview")
        app.tap("Columns")
        app.tap("Save")
        app.await("Trips")
        val trips = app.call("snapshot").getJSONObject("workspace").getJSONArray("collections").objects().first { it.getString("name") == "Trips" }
        assertTrue(trips.getBoolean("pinned"))
        assertEquals("columns", trips.getString("layout"))
        app.note("Visa", book = trips.getString("id"))
        app.onNodeWithContentDescription("Notebook options").performClick()
        app.tap("Delete notebook")
        app.tap("Delete")
        // "Trips" still holds "Japan", so its deletion is refused with this message.
        app.await("Move the notebooks inside this notebook out first")
        app.tap("OK")
        app.model.home()
        app.await("Japan")
        // The pinned notebook gets its own overview entry, tagged by its id.
        app.onNodeWithTag("view:" + trips.getString("id")).assertExists()
        app.tap("Japan")
        app.onNodeWithContentDescription("Notebook options").performClick()
        app.tap("Delete notebook")
        app.tap("Delete")
        app.until { !app.shows("Japan") }
    }

    @Test
    fun settingsSectionsAndBack() {
        app.onNodeWithContentDescription("Settings").performClick()
        app.await("Accounts & sync")
        app.tap("WebDAV sync")
        app.await("Connect and synchronize")
        app.onNodeWithContentDescription("Back").performClick()
        app.tap("Conflicts")
        app.await("Up to date")
        // The system back steps like the arrow: to the Settings page, then home.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.tap("Privacy & storage")
        app.await("Shared data")
        app.onNodeWithContentDescription("Back").performClick()
        // The Back arrow went from Privacy & storage to Settings, and this system back then leaves
        // Settings for home.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.await("My Notebooks")
    }
}
