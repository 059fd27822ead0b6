/*
 * Drives note protection through MainActivity's Compose UI. It sets a password on a note and
 * checks four things: the stored rows lose the plain text, a wrong password is refused, the right
 * password shows the text, and a trip to the background locks the note again. FreshApplication is
 * rule order 0, so it wraps the compose rule that launches the activity.
 */
package io.github.quatetix.notes

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProtectedNotesTest {
    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun protectLockUnlockAndLockAgainInBackground() {
        app.note("Diary", "dear diary")
        app.tap("All notes")
        app.open("Diary")
        app.onNode(hasTestTag("note-edit-mode")).performClick()
        // This node is found by position, as the clickable sibling of the edit-mode control, not
        // by its text. Protect is tapped right after it.
        app.onNode(hasClickAction() and hasAnySibling(hasTestTag("note-edit-mode"))).performClick()
        app.tap("Protect")
        app.onNode(hasSetTextAction() and hasText("Password")).performTextInput("short")
        // A five-character password, "short", leaves Save disabled. The next input appends to the
        // field and gives "short-but-long", which is the password that unlocks the note below.
        app.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        app.onNode(hasSetTextAction() and hasText("Password")).performTextInput("-but-long")
        app.tap("Save")
        app.await("Protected note")
        // Every row of the items table is read straight from the repository's store and joined
        // into one string, so the check covers persisted data rather than the screen.
        val stored = app.model.repository.store.rows("items").values.joinToString()
        assertFalse(stored.contains("dear diary"))
        app.type("unlock-password", "wrong-password")
        app.tap("Unlock")
        app.await("Wrong password", substring = true)
        app.tap("OK")
        app.type("unlock-password", "short-but-long")
        app.tap("Unlock")
        app.await("dear diary")
        // Moving to CREATED and then RESUMED takes the activity through onStop and back. The note
        // must then show its locked state again.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.await("Protected note")
        assertFalse(app.shows("dear diary"))
    }
}
