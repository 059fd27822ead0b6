/*
 * Runs the app's WebDAV sync against a real WebDAV server process that serves a temporary folder
 * on a free loopback port. Before each test the server is started, and the test waits until it
 * accepts connections. After each test it is killed and the folder deleted. Tests read what the
 * app uploaded straight from the served folder (`library`) and act as another device by editing
 * that JSON and uploading it with HTTP PUT (`remote`). The screens are driven through Settings,
 * and the results are checked in both the folder and the app's sync status.
 */
package io.github.quatetix.notes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.github.quatetix.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors

/** Syncs against a real WebDAV server (rclone) on a free loopback port. */
@RunWith(AndroidJUnit4::class)
class NotesSyncTest {
    /**
     * Runs when the test class is built, so the stubbed key store is installed before any rule
     * starts the activity or any credentials are stored.
     */
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule(order = 0)
    val fresh = FreshApplication()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()
    private val folder: File = Files.createTempDirectory("webdav").toFile()
    /**
     * The OS picks a free port for the throwaway socket, which is closed at once so the server can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: Process
    /**
     * Reads the served file again on every access, so each check sees the latest upload from
     * either side.
     */
    private val library get() = JSONObject(File(folder, "notes-library.json").readText())

    @Before
    fun startServer() {
        // The username and password here are the ones `connect` types when a test passes the
        // matching password. Output is discarded so the process never blocks on a full pipe.
        server = ProcessBuilder("rclone", "serve", "webdav", folder.path, "--addr", "127.0.0.1:$port", "--user", "ada", "--pass", "correct-horse").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds until a connection succeeds, and fails the test
        // if the server never listens.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) check(System.currentTimeMillis() < end) { "WebDAV server did not start" }.also { Thread.sleep(50) }
    }

    @After
    fun stopServer() {
        server.destroy()
        folder.deleteRecursively()
    }

    private fun connect(password: String, automatic: Boolean = false) {
        app.onNodeWithContentDescription("Settings").performClick()
        app.tap("WebDAV sync")
        app.type("webdav-folder", "http://127.0.0.1:$port/")
        app.type("webdav-username", "ada")
        app.type("webdav-password", password)
        // Automatic sync starts on in the form, so the tap turns it off unless the test wants it.
        if (!automatic) app.tap("Automatic sync")
        app.onNodeWithTag("webdav-connect").performClick()
    }

    /** Another device's change: an item of the server's library edited and uploaded. */
    private fun remote(key: String, change: (JSONObject?) -> JSONObject?) {
        val value = library
        val items = value.getJSONObject("items")
        // Returning null deletes the item, which stands for a deletion on the other device.
        change(items.optJSONObject(key))?.let { items.put(key, it) } ?: items.remove(key)
        val upload = URL("http://127.0.0.1:$port/notes-library.json").openConnection() as HttpURLConnection
        upload.requestMethod = "PUT"
        upload.doOutput = true
        // Basic authentication with the same account the server was started with.
        upload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("ada:correct-horse".toByteArray()))
        upload.outputStream.use { it.write(value.toString().toByteArray()) }
        // Reading `responseCode` sends the request, and any non-2xx reply fails the test.
        check(upload.responseCode in 200..299)
    }

    private fun edit(uuid: String, body: String) {
        // Reads the note's current state first so the save carries the latest revision and is not
        // refused as stale.
        val note = app.call("detail", "uuid" to uuid).getJSONObject("note")
        app.call("save", "note" to note.put("body", body))
    }


    @Test
    fun connectUploadsAndOtherDevicesChangesArrive() {
        val mine = app.note("Local idea", "written here").getString("uuid")
        connect("correct-horse")
        app.await("Synchronized at", substring = true)
        // Items are stored under "note:" plus the note's uuid.
        assertEquals("written here", library.getJSONObject("items").getJSONObject("note:$mine").getString("body"))
        remote("note:$mine") { it!!.put("body", "edited on the phone") }
        app.tap("Synchronize now")
        app.until { app.call("detail", "uuid" to mine).getJSONObject("note").getString("body") == "edited on the phone" }
        // A finished sync leaves nothing pending.
        assertEquals(0, app.model.syncStatus.getInt("pending"))
        // Automatic sync is off: a new note waits for a manual sync.
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithContentDescription("New note").performClick()
        app.type("note-title", "Not sent yet")
        app.until { !app.model.dirty && app.model.note != null }
        val added = app.model.note!!.getString("uuid")
        app.model.back()
        // With automatic sync off, the saved note is counted as queued and does not reach the
        // server.
        app.await("1 changes queued")
        assertFalse(library.getJSONObject("items").has("note:$added"))
        app.onNodeWithContentDescription("Sync now").performClick()
        app.until { library.getJSONObject("items").has("note:$added") }
    }

    @Test
    fun conflictsAreKeptUntilResolved() {
        val first = app.note("Plan A", "base").getString("uuid")
        val second = app.note("Plan B", "base").getString("uuid")
        val third = app.note("Plan C", "base").getString("uuid")
        connect("correct-horse")
        app.await("Synchronized at", substring = true)
        // For the first two notes the server copy changes before the local one. The third is
        // deleted on the server and edited locally, so all three conflict.
        for (uuid in listOf(first, second)) {
            remote("note:$uuid") { it!!.put("body", "theirs") }
            edit(uuid, "mine")
        }
        remote("note:$third") { null }
        edit(third, "mine")
        app.tap("Synchronize now")
        app.until { app.model.syncStatus.getJSONArray("conflicts").length() == 3 }
        // The server keeps the other side's body while a conflict is open.
        assertEquals("theirs", library.getJSONObject("items").getJSONObject("note:$first").getString("body"))
        assertEquals("Conflicts retained · Review in Settings", app.call("sync_status").getString("message"))
        app.onNodeWithContentDescription("Back").performClick()
        app.onNodeWithContentDescription("Back").performClick()
        app.await("Conflicts retained · Review in Settings")
        app.onNodeWithContentDescription("Settings").performClick()
        app.tap("Conflicts")
        app.await("Deleted permanently on WebDAV")
        for ((title, choice) in listOf("Plan A" to "Keep this device and synchronize", "Plan B" to "Accept WebDAV version")) {
            // The test takes the order of the choice buttons to match the order of the `conflicts`
            // array, and picks the button at the note's index.
            val index = app.model.syncStatus.getJSONArray("conflicts").objects().indexOfFirst { it.getString("title") == title }
            app.onAllNodesWithText(choice)[index].performClick()
            // Each choice must be finished, the row gone and syncing over, before the next one.
            app.until { !app.shows(title) && !app.model.syncing }
        }
        app.until { !app.model.syncing && app.model.syncStatus.getJSONArray("conflicts").length() == 1 }
        // Keeping this device uploaded "mine", and accepting WebDAV brought "theirs" into the
        // local note.
        assertEquals("mine", library.getJSONObject("items").getJSONObject("note:$first").getString("body"))
        assertEquals("theirs", app.call("detail", "uuid" to second).getJSONObject("note").getString("body"))
        // The one choice left belongs to the third note, whose server copy was deleted.
        app.tap("Keep this device and synchronize")
        app.until { !app.model.syncing && app.model.syncStatus.getJSONArray("conflicts").length() == 0 }
        assertTrue(app.call("sync_status").getString("message").startsWith("Synchronized at"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        connect("wrong-horse")
        app.await("WebDAV refused the username or password")
    }

    @Test
    fun automaticSyncRunsWorkerAndDisconnectKeepsNotes() {
        // Automatic sync stays on, so the connect schedules the unique work checked below.
        connect("correct-horse", automatic = true)
        app.await("Synchronized at", substring = true)
        val work = WorkManager.getInstance(app.activity)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("notes-webdav").get().single().state)
        val uuid = app.note("Offline thought", "queued").getString("uuid")
        // The parameters WorkManager would hand in; the worker itself reads none of them.
        val parameters = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 1, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, null, null, null, null) as WorkerParameters
        // Runs the worker directly instead of waiting for the scheduler, and its success must
        // leave the new note on the server.
        assertEquals(ListenableWorker.Result.success(), runBlocking { NotesSyncWorker(app.activity.applicationContext, parameters).doWork() })
        assertTrue(library.getJSONObject("items").has("note:$uuid"))
        // Turning automatic sync off and connecting again with an empty password cancels the
        // scheduled work.
        app.tap("Automatic sync")
        app.onNodeWithTag("webdav-password").performTextClearance()
        app.onNodeWithTag("webdav-connect").performClick()
        app.until { work.getWorkInfosForUniqueWork("notes-webdav").get().single().state == WorkInfo.State.CANCELLED }
        // The stored configuration names the credentials key, which is checked after
        // disconnecting.
        val key = app.model.syncStatus.getJSONObject("config").getString("key")
        app.tap("Disconnect")
        // The second "Disconnect" node is the confirmation inside the dialog the first tap opened.
        app.onAllNodesWithText("Disconnect")[1].performClick()
        app.until { app.model.syncStatus.optJSONObject("config") == null }
        // Disconnecting removes the stored credentials but keeps the local note.
        assertEquals(0, app.model.repository.credentials.lookup(key).size)
        assertEquals(1, app.call("snapshot").getJSONObject("counts").getJSONObject("views").getInt("all"))
    }
}
