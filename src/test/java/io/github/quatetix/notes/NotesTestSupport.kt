/*
 * Helpers shared by the UI and sync tests. They cover a rule that clears lifecycle's cached
 * view-model factory, waits that keep Robolectric's main looper and the store's threads moving,
 * shortcuts for tapping and typing, and access to the activity's `NotesModel` and its repository.
 * Every wait goes through `until`, which fails with a dump of the whole semantics tree when the
 * time runs out.
 */
package io.github.quatetix.notes

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric makes a new Application for each test, but lifecycle caches the first one in a static
 * factory that would hand it to every later NotesModel (and so the first test's store): forget it.
 */
class FreshApplication : org.junit.rules.ExternalResource() {
    override fun before() {
        // Reflection writes null into the static field. The first null is the receiver, which a
        // static field ignores.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Lets the clock, the main looper and the store's threads run until condition holds. */
fun ComposeTestRule.until(seconds: Int = 30, condition: () -> Boolean) {
    // Defaults to 30 seconds.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // On timeout, the message prints every root's semantics tree so the screen's state at that
        // moment can be seen.
        check(System.currentTimeMillis() < end) { "Timed out waiting on:\n" + onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { it.printToString(Int.MAX_VALUE) } }
        // Robolectric's main looper is paused, so its clock is moved 200 ms ahead to run delayed
        // tasks. `waitForIdle` then lets Compose settle, and the short sleep gives background
        // threads time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitForIdle()
        Thread.sleep(10)
    }
}

/**
 * True when at least one node has the text, matched in full or as a substring.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) = onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.await(text: String, substring: Boolean = false) = until { shows(text, substring) }

/**
 * Waits for the text first, so a node that is not composed yet does not fail the click.
 * `onNodeWithText` still needs exactly one match.
 */
fun ComposeTestRule.tap(text: String) {
    await(text)
    onNodeWithText(text).performClick()
    waitForIdle()
}

/**
 * Types at once with no wait, so the tagged field must already be on screen.
 */
fun ComposeTestRule.type(tag: String, text: String) = onNodeWithTag(tag).performTextInput(text)

/**
 * `ViewModelProvider` on the activity returns the same `NotesModel` the activity uses, so tests
 * read and drive its real state.
 */
val AndroidComposeTestRule<*, out ComponentActivity>.model get() = ViewModelProvider(activity)[NotesModel::class.java]

/** Taps a note in the list once it shows, and waits for the editor to hold it. */
fun AndroidComposeTestRule<*, out ComponentActivity>.open(title: String) {
    tap(title)
    // The editor counts as open only when the screen is "editor" and it holds the tapped title.
    until { model.screen == "editor" && model.title == title }
}

/** A request to the app's own store, as the screens would send it. */
fun AndroidComposeTestRule<*, out ComponentActivity>.call(name: String, vararg args: Pair<String, Any?>): JSONObject = runBlocking { model.repository.call(name, *args) }

/**
 * Makes the note in the store only, with the screens not told, and returns the created note with
 * its uuid and revision. It goes into "personal" unless a book id is given.
 */
fun AndroidComposeTestRule<*, out ComponentActivity>.note(title: String, body: String = "", book: String = "personal"): JSONObject =
    call("create", "title" to title, "body" to body, "book" to book).getJSONObject("note")
