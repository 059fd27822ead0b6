/*
 * Launches MainActivity with an ACTION_SEND text share, as another app would. It picks a notebook
 * in the dialog that follows, saves, and then reads that notebook back through the repository to
 * check the new note. The notebook is created before launch with a separate NotesRepository. The
 * compose rule is empty because ActivityScenario starts the activity.
 */
package io.github.quatetix.notes

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SharedPageTest {
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    @Test
    fun sharedLinkIsSavedToTheChosenNotebook() {
        // A null parent makes a top-level notebook. Its id is kept so the same notebook can be
        // queried at the end.
        val book = runBlocking { NotesRepository(ApplicationProvider.getApplicationContext()).call("create_book", "name" to "Reading", "parent" to null) }.getString("id")
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Worth reading https://example.org/garden").putExtra(Intent.EXTRA_SUBJECT, "Garden guide")
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            val choice = hasText("Reading") and hasAnyAncestor(isDialog())
            app.until { app.onAllNodes(choice).fetchSemanticsNodes().isNotEmpty() }
            app.onNode(choice).performClick()
            app.tap("Save")
            app.await("Page saved to Notes")
            lateinit var model: NotesModel
            // The model comes from the activity's own ViewModelProvider. The check therefore reads
            // through the repository the UI saved with.
            scenario.onActivity { model = ViewModelProvider(it)[NotesModel::class.java] }
            val note = runBlocking { model.repository.call("snapshot", "view" to "book", "id" to book) }.getJSONArray("notes").getJSONObject(0)
            assertEquals("Garden guide", note.getString("title"))
            // The URL is taken out of the shared text and becomes a Markdown link labelled with
            // the subject. The surrounding words, "Worth reading", are left out of the body.
            assertEquals("[Garden guide](https://example.org/garden)", note.getString("body"))
        }
    }
}
