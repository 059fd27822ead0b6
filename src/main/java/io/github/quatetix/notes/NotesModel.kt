/*
 * NotesModel is an Android view model that holds the Compose state for a notes screen: the list
 * snapshot, which screen is showing, the open editor draft and the sync status. Every action runs
 * on viewModelScope through launch and talks to NotesRepository by named calls that return JSON.
 * Typing goes through edit, which bumps a generation counter and starts an autosave loop. That
 * loop calls flush, which writes under saveLock. attach and detach take the same lock and compare
 * generation so that edits made during a request survive. Each successful write schedules a
 * debounced sync.
 */
package io.github.quatetix.notes

import android.app.Application
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.quatetix.shared.settings.PageDestination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NotesModel(application: Application) : AndroidViewModel(application) {
    val repository = NotesRepository(application)
    /**
     * The default holds an empty notes array and a workspace with empty folders and other arrays,
     * so treeExpanded and refresh can read these keys before the first snapshot arrives.
     */
    var snapshot by mutableStateOf(
        JSONObject().put("notes", JSONArray()).put(
            "workspace",
            JSONObject()
                .put("collections", JSONArray())
                .put("folders", JSONArray())
                .put("sections", JSONArray())
                .put("members", JSONObject())
        )
    )
        private set
    /**
     * view, viewId and query are sent with every snapshot request; create uses a "book" view's
     * viewId as the new note's notebook, and section sends viewId as the book.
     */
    var view by mutableStateOf("all")
        private set
    var viewId by mutableStateOf("")
        private set
    var query by mutableStateOf("")
        private set
    /**
     * The values this class sets are "home", "list", "settings" and "editor".
     */
    var screen by mutableStateOf("home")
        private set
    var settingsStart by mutableStateOf("home")
        private set
    /**
     * settingsReturn and editorReturn only ever hold "home" or "list"; closeSettings and back
     * restore the screen from them.
     */
    private var settingsReturn = "home"
    private var editorReturn = "list"
    var error by mutableStateOf<String?>(null)
    var status by mutableStateOf("Stored on this device")
        internal set
    var syncStatus by mutableStateOf(JSONObject())
        private set
    var syncing by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set

    /**
     * A null note means the draft has not been created in the repository yet; title through pinned
     * are the draft fields that flush reads.
     */
    var note by mutableStateOf<JSONObject?>(null)
        private set
    var attachments by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var title by mutableStateOf("")
        private set
    var body by mutableStateOf("")
        private set
    var tags by mutableStateOf("")
        private set
    var book by mutableStateOf("personal")
        private set
    var favorite by mutableStateOf(false)
        private set
    var pinned by mutableStateOf(false)
        private set
    var preview by mutableStateOf(true)
        private set
    /**
     * dirty stays true from an edit until a save whose generation still matches the current one.
     */
    var dirty by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var protected by mutableStateOf(false)
        private set
    /**
     * While lockedUuid is set, the editor shows a locked note: togglePreview does nothing and
     * attach holds the file back instead of sending it.
     */
    var lockedUuid by mutableStateOf<String?>(null)
        private set
    /**
     * saveLock serializes flush, attach and detach, so at most one of them writes note and
     * attachments at a time.
     */
    private val saveLock = Mutex()
    /**
     * generation is bumped by edit, install and clearEditor; a save or attachment request compares
     * its starting value to tell whether the draft changed while it waited.
     */
    private var generation = 0L
    /**
     * refreshGeneration lets only the newest refresh write snapshot and clear loading.
     */
    private var refreshGeneration = 0L
    /**
     * autosave holds the single running save loop; syncDelay holds the pending debounced sync.
     */
    private var autosave: Job? = null
    private var syncDelay: Job? = null
    /**
     * A file picked while the note was locked; its bytes are zeroed when it is replaced or the
     * editor is cleared.
     */
    private data class PendingAttachment(val uuid: String, val name: String, val bytes: ByteArray)
    private var pendingAttachment: PendingAttachment? = null

    /**
     * Loads the first snapshot, then runs the same status, protection and sync checks as a return
     * to the foreground.
     */
    init {
        refresh()
        foreground()
    }

    /**
     * Every action in this class goes through this helper, so its work runs in viewModelScope
     * wrapped by runGuarded.
     */
    fun launch(work: suspend () -> Unit) = viewModelScope.launch { runGuarded(work) }

    /**
     * Maps each entry of the repository's "destinations" array to a PageDestination built from its
     * id and label.
     */
    suspend fun webDestinations(): List<PageDestination> {
        val result = repository.call("web_destinations")
        return result.getJSONArray("destinations").objects().map {
            PageDestination(it.getString("id"), it.getString("label"))
        }
    }

    /**
     * The draft is saved first, and the capture is skipped if that save fails; finished runs from
     * finally, so the caller is told on success, early return or an exception.
     */
    fun captureWeb(url: String, title: String, book: String, saved: () -> Unit, finished: () -> Unit) {
        launch {
            try {
                if (!flush()) return@launch
                repository.call(
                    "capture_web",
                    "url" to url,
                    "title" to title,
                    "book" to book
                )
                refresh()
                scheduleSync()
                status = "Page saved to Notes"
                saved()
            } finally {
                finished()
            }
        }
    }

    /**
     * With more set, the request's offset is the number of notes already loaded. For example, with
     * 50 notes loaded the offset is 50, and the returned page is appended after them.
     */
    fun refresh(more: Boolean = false) {
        val request = ++refreshGeneration
        val view = view
        val viewId = viewId
        val query = query
        // The view, query and current notes are captured before launching, so the request matches
        // the state at call time even if the user changes the view meanwhile.
        val existing = snapshot.optJSONArray("notes") ?: JSONArray()
        launch {
            loading = true
            try {
                val result = repository.call(
                    "snapshot",
                    "view" to view,
                    "id" to viewId,
                    "query" to query,
                    "offset" to if (more) existing.length() else 0
                )
                // A newer refresh has started; its result wins.
                if (request != refreshGeneration) return@launch
                if (!more) {
                    snapshot = result
                } else {
                    // Appending goes into a fresh array parsed from text, so the array held by the
                    // old snapshot is left unchanged; the other fields come from the new result.
                    val combined = JSONArray(existing.toString())
                    result.getJSONArray("notes").objects().forEach(combined::put)
                    snapshot = result.put("notes", combined)
                }
            } finally {
                // Only the newest request clears loading, so an older one finishing does not hide
                // the spinner of a newer one.
                if (request == refreshGeneration) loading = false
            }
        }
    }

    /**
     * Switching views clears the search, shows the list, reloads it and starts a non-manual sync.
     */
    fun select(v: String, id: String = "") {
        view = v
        viewId = id
        query = ""
        screen = "list"
        refresh()
        sync(false)
    }

    /**
     * A folder counts as expanded unless it is found with collapsed set, so an unknown id reads as
     * expanded. A notebook counts as expanded unless its id is listed in collapsed_notebooks.
     */
    fun treeExpanded(id: String, group: Boolean = false): Boolean {
        if (group) {
            return snapshot.getJSONObject("workspace").getJSONArray("folders").objects()
                .firstOrNull { it.getString("id") == id }?.optBoolean("collapsed") != true
        }
        val collapsed = snapshot.optJSONArray("collapsed_notebooks")
        // When the array is missing, the range is empty, so the !! is never reached.
        return (0 until (collapsed?.length() ?: 0)).none { collapsed!!.getString(it) == id }
    }

    /**
     * Only collapsed_notebooks and the workspace folders are taken from the result and put into a
     * copy of the snapshot, which avoids a full refresh.
     */
    fun setTreeExpanded(id: String, group: Boolean = false, expanded: Boolean) {
        launch {
            val result = repository.call(
                "set_tree_expanded",
                "id" to id,
                "group" to group,
                "expanded" to expanded
            )
            snapshot = snapshot.copy().apply {
                put("collapsed_notebooks", result.getJSONArray("collapsed_notebooks"))
                getJSONObject("workspace").put("folders", result.getJSONArray("folders"))
            }
        }
    }

    fun search(value: String) {
        query = value
        refresh()
    }

    fun home() {
        screen = "home"
        query = ""
        view = "all"
        viewId = ""
        refresh()
    }
    fun settings(section: String = "home") {
        // The return screen is only recorded when settings are entered from another screen, so
        // switching sections inside settings keeps it; an editor origin maps to "home".
        if (screen != "settings") settingsReturn = screen.takeIf { it == "home" || it == "list" } ?: "home"
        settingsStart = section
        screen = "settings"
        loadStatus()
    }

    fun closeSettings() {
        screen = settingsReturn
        refresh()
    }

    fun back() {
        // Leaving the editor needs a successful flush; if the save fails, the editor and its draft
        // stay on screen.
        if (screen == "editor") launch {
            if (flush()) {
                clearEditor()
                screen = editorReturn
                refresh()
            }
        } else home()
    }

    /**
     * Zeroes any pending file, resets the draft fields and lock state, and bumps generation so
     * work still in flight treats the draft as changed.
     */
    private fun clearEditor() {
        pendingAttachment?.bytes?.fill(0)
        pendingAttachment = null
        preview = true
        note = null
        title = ""
        body = ""
        tags = ""
        attachments = emptyList()
        dirty = false
        lockedUuid = null
        protected = false
        generation++
    }

    /**
     * The return screen is recorded before clearing; the new note goes into the open notebook when
     * the view is a book, and otherwise into "personal".
     */
    fun create() {
        editorReturn = screen.takeIf { it == "home" || it == "list" } ?: "list"
        clearEditor()
        book = if (view == "book") viewId else "personal"
        preview = false
        screen = "editor"
    }

    fun open(uuid: String, isProtected: Boolean = false) {
        editorReturn = screen.takeIf { it == "home" || it == "list" } ?: "list"
        launch {
            // If loading fails for a protected note, the editor opens in the locked state for that
            // uuid; for any other note the exception is rethrown.
            runCatching { repository.call("detail", "uuid" to uuid) }
                .onSuccess {
                    install(it)
                    preview = true
                    protected = isProtected
                    screen = "editor"
                }
                .onFailure {
                    if (!isProtected) throw it
                    clearEditor()
                    lockedUuid = uuid
                    screen = "editor"
                }
        }
    }

    /**
     * Loads a repository result into the draft. Tags are joined with ", ", so ["a","b"] becomes
     * "a, b", which flush later splits back into a list.
     */
    private fun install(value: JSONObject) {
        val current = value.getJSONObject("note")
        protected = value.optBoolean("protected")
        note = current
        title = current.getString("title")
        body = current.getString("body")
        book = current.getString("notebook")
        favorite = current.getBoolean("favorite")
        pinned = current.getBoolean("pinned")
        tags = current.getJSONArray("tags").let { array ->
            (0 until array.length()).joinToString(", ") { array.getString(it) }
        }
        attachments = value.getJSONArray("attachments").objects()
        dirty = false
        lockedUuid = null
        generation++
    }

    fun togglePreview() {
        if (lockedUuid != null) return
        // Going back to preview saves first and switches only if that save succeeds.
        if (!preview) launch {
            if (flush()) preview = true
        } else preview = false
    }

    /**
     * Each parameter defaults to the current value, so callers pass only the field that changed.
     */
    fun edit(
        title: String = this.title,
        body: String = this.body,
        tags: String = this.tags,
        book: String = this.book,
        favorite: Boolean = this.favorite,
        pinned: Boolean = this.pinned
    ) {
        this.title = title
        this.body = body
        this.tags = tags
        this.book = book
        this.favorite = favorite
        this.pinned = pinned
        dirty = true
        generation++
        if (autosave?.isActive == true) return
        autosave = launch {
            while (dirty) {
                delay(650)
                if (!flush()) break
            }
        }
    }

    /**
     * Returns true when nothing needs saving or the save succeeded. A new draft whose title and
     * body are both blank is dropped without creating a note.
     */
    suspend fun flush(): Boolean = saveLock.withLock {
        if (!dirty) return true
        if (title.isBlank() && body.isBlank() && note == null) {
            dirty = false
            return true
        }
        val requestedGeneration = generation
        val existing = note?.copy()
        val requestedTitle = title.ifBlank { "Untitled" }
        val requestedBody = body
        val requestedBook = book
        // Tags are split on commas, trimmed and stripped of a leading #, and empty entries are
        // dropped, so " #work, home,," becomes ["work","home"].
        val requestedTags = JSONArray(
            tags.split(',')
                .map { it.trim().removePrefix("#") }
                .filter { it.isNotEmpty() }
        )
        val requestedFavorite = favorite
        val requestedPinned = pinned
        saving = true
        return try {
            val value = existing
                ?.let { JSONObject().put("note", it) }
                ?: repository.call("create", "title" to requestedTitle, "body" to requestedBody, "book" to requestedBook)
            val current = value.getJSONObject("note")
            // The created note is kept at once, so a failed save below is retried on it, not created again.
            if (existing == null) note = current
            val prepared = current.copy()
                .put("title", requestedTitle)
                .put("body", requestedBody)
                .put("notebook", requestedBook)
                .put("tags", requestedTags)
                .put("favorite", requestedFavorite)
                .put("pinned", requestedPinned)
            val result = repository.call("save", "note" to prepared)
            note = result.getJSONObject("note")
            attachments = result.getJSONArray("attachments").objects()
            // Edits made while saving keep the draft dirty.
            if (requestedGeneration == generation) dirty = false
            status = "Saved on this device"
            scheduleSync()
            true
        } catch (error: Exception) {
            // Cancellation is rethrown, so a cancelled coroutine is not reported as a failed save.
            if (error is kotlinx.coroutines.CancellationException) throw error
            this.error = error.message
            status = "Draft retained · Save failed"
            false
        } finally {
            saving = false
        }
    }

    /**
     * Works from the current draft fields without flushing. With no note yet it creates one;
     * otherwise it sends the edited copy as copy_draft. The result then replaces the editor
     * contents.
     */
    fun saveCopy() {
        launch {
            val existing = note?.copy()
            val result = if (existing == null) {
                repository.call("create", "title" to title, "body" to body, "book" to book)
            } else {
                existing.put("title", title.ifBlank { "Untitled" })
                    .put("body", body)
                    .put("notebook", book)
                    .put("favorite", favorite)
                    .put("pinned", pinned)
                    .put(
                        "tags",
                        JSONArray(tags.split(',').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() })
                    )
                repository.call("copy_draft", "note" to existing)
            }
            install(result)
            status = "Draft saved as a separate copy"
            scheduleSync()
        }
    }

    /**
     * Reopens the current note with its protected flag; with no note it does nothing.
     */
    fun reload() = note?.optString("uuid")?.let { open(it, protected) } ?: Unit
    /**
     * Flips the note's trashed flag, so trashing a note that is already trashed restores it; the
     * revision is sent with the request.
     */
    fun trash() {
        launch {
            if (!flush()) return@launch
            note?.let {
                repository.call(
                    "trash",
                    "uuid" to it.getString("uuid"),
                    "revision" to it.getLong("revision"),
                    "trashed" to !it.getBoolean("trashed")
                )
            }
            clearEditor()
            screen = "list"
            refresh()
            scheduleSync()
        }
    }

    /**
     * Unlike trash, this does not flush the draft before the purge request.
     */
    fun purge() {
        launch {
            note?.let {
                repository.call(
                    "purge",
                    "uuid" to it.getString("uuid"),
                    "revision" to it.getLong("revision")
                )
            }
            clearEditor()
            screen = "list"
            refresh()
            scheduleSync()
        }
    }
    /**
     * After unlocking, a file picked while the note was locked is attached, but only if it was
     * picked for this same note.
     */
    fun unlock(password: ByteArray) {
        val uuid = lockedUuid ?: return
        launch {
            val value = repository.secret("unlock", password, "uuid" to uuid)
            install(value)
            protected = true
            pendingAttachment?.takeIf { it.uuid == uuid }?.let {
                pendingAttachment = null
                attach(it.name, it.bytes)
            }
        }
    }

    /**
     * If the save fails, the password bytes are zeroed and nothing is protected; after protecting,
     * the editor is cleared and shows the note as locked.
     */
    fun protect(password: ByteArray) {
        launch {
            if (!flush()) {
                password.fill(0)
                return@launch
            }
            val current = note ?: return@launch
            repository.secret(
                "protect",
                password,
                "uuid" to current.getString("uuid"),
                "revision" to current.getLong("revision")
            )
            val uuid = current.getString("uuid")
            clearEditor()
            lockedUuid = uuid
            protected = true
            scheduleSync()
        }
    }

    /**
     * After a successful flush the repository is closed, and a protected note goes back to the
     * locked state under the same uuid.
     */
    fun background() {
        launch {
            if (!flush()) return@launch
            repository.call("close")
            if (protected) {
                val uuid = note?.optString("uuid") ?: lockedUuid
                clearEditor()
                lockedUuid = uuid
            }
        }
    }

    /**
     * Asks whether the open note became protected elsewhere. If there are unsaved changes or a
     * save is running, only the flag and status change, so the draft is kept; otherwise the editor
     * locks.
     */
    private suspend fun reconcileProtection() {
        val current = note ?: return
        val uuid = current.optString("uuid") ?: return
        val value = repository.call("protection", "uuid" to uuid)
        if (value.getBoolean("protected") && !protected) {
            protected = true
            if (dirty || saving) {
                status = "Protection changed elsewhere · Your draft is retained"
            } else {
                clearEditor()
                lockedUuid = uuid
                protected = true
            }
        }
    }

    fun foreground() {
        loadStatus()
        launch { reconcileProtection() }
        sync(false)
    }
    /**
     * The status text is only replaced when no sync is running. For example, with 3 pending
     * changes it reads "3 changes queued". The scheduler is brought in line with the config's
     * automatic flag.
     */
    fun loadStatus() {
        launch {
            syncStatus = repository.call("sync_status")
            val config = syncStatus.optJSONObject("config")
            SyncScheduler.reconcile(getApplication(), config?.optBoolean("automatic") == true)
            if (!syncing) {
                status = if (config == null) {
                    "Stored on this device"
                } else if (syncStatus.optInt("pending") > 0) {
                    "${syncStatus.optInt("pending")} changes queued"
                } else {
                    syncStatus.optString("message", "Ready to sync")
                }
            }
        }
    }

    /**
     * Debounce: each call cancels the previous wait, so several saves within 1.5 seconds lead to a
     * single sync.
     */
    private fun scheduleSync() {
        syncDelay?.cancel()
        syncDelay = launch {
            delay(1500L)
            sync(false)
        }
    }

    fun sync(manual: Boolean) {
        // syncing is set before launching, so a second call that arrives before the first finishes
        // is ignored.
        if (syncing) return
        syncing = true
        launch {
            if (!flush()) {
                syncing = false
                return@launch
            }
            status = "Synchronizing Notes…"
            // The progress job runs alongside the sync and is cancelled in finally.
            val progress = launch { syncProgress() }
            try {
                val value = repository.sync(manual)
                when {
                    // A null result from a manual sync opens the sync settings; from an automatic
                    // one it is ignored.
                    value == null && manual -> settings("sync")
                    value == null -> Unit
                    else -> {
                        syncStatus = value
                        reconcileProtection()
                        status = if (value.getJSONArray("conflicts").length() > 0) {
                            "Conflicts retained · Review in Settings"
                        } else {
                            "Notes synchronized"
                        }
                        refresh()
                    }
                }
            } catch (error: Exception) {
                if (error is kotlinx.coroutines.CancellationException) throw error
                status = error.message ?: "Sync interrupted; local notes are saved"
                if (manual) this@NotesModel.error = status
            } finally {
                progress.cancel()
                syncing = false
                loadStatus()
            }
        }
    }

    /**
     * The prepared config supplies the key under which the credentials are stored on the IO
     * dispatcher; the password bytes are zeroed in finally whatever the outcome.
     */
    fun connect(folder: String, username: String, password: ByteArray, automatic: Boolean) {
        launch {
            try {
                val config = repository.call(
                    "sync_prepare",
                    "folder" to folder,
                    "username" to username,
                    "automatic" to automatic
                )
                val key = config.getString("key")
                withContext(Dispatchers.IO) {
                    storeCredentials(key, password)
                }
                repository.call("sync_configure", "config" to config)
                loadStatus()
                sync(true)
            } finally {
                password.fill(0)
            }
        }
    }

    fun disconnect() {
        launch {
            // The key is read before disconnecting, because loadStatus afterwards replaces
            // syncStatus.
            val key = syncStatus.optJSONObject("config")?.optString("key")
            repository.call("sync_disconnect")
            key?.let {
                withContext(Dispatchers.IO) {
                    deleteCredentials(it)
                }
            }
            loadStatus()
        }
    }

    /**
     * Sends the conflict's key and token with the keep-local choice, then reloads the status and
     * list and runs a manual sync.
     */
    fun resolve(conflict: JSONObject, keep: Boolean) {
        launch {
            repository.call(
                "resolve",
                "key" to conflict.getString("key"),
                "token" to conflict.getString("token"),
                "keep_local" to keep
            )
            loadStatus()
            refresh()
            sync(true)
        }
    }

    /**
     * Creating a book, group or section, or changing a book, refreshes the list and schedules a
     * sync.
     */
    fun createBook(name: String, parent: String? = null) {
        launch {
            repository.call("create_book", "name" to name, "parent" to parent)
            refresh()
            scheduleSync()
        }
    }
    fun createGroup(name: String) {
        launch {
            repository.call("create_group", "name" to name)
            refresh()
            scheduleSync()
        }
    }
    fun configureBook(id: String, name: String, parent: String?, pinned: Boolean, layout: String) {
        launch {
            repository.call(
                "rename_book",
                "id" to id,
                "name" to name,
                "parent" to parent,
                "pinned" to pinned,
                "layout" to layout
            )
            refresh()
            scheduleSync()
        }
    }
    /**
     * After deletion the model goes home, because the deleted book may be the current view.
     */
    fun deleteBook(id: String) {
        launch {
            repository.call("delete_book", "id" to id)
            home()
            scheduleSync()
        }
    }
    /**
     * The section is created in the book that is currently open, taken from viewId.
     */
    fun section(name: String) {
        launch {
            repository.call("create_section", "book" to viewId, "name" to name)
            refresh()
            scheduleSync()
        }
    }
    /**
     * Saves the draft first, then moves the note into the given section; a null section is passed
     * through to the repository as is.
     */
    fun place(section: String?) {
        launch {
            if (!flush()) return@launch
            note?.let {
                repository.call(
                    "place",
                    "uuid" to it.getString("uuid"),
                    "revision" to it.getLong("revision"),
                    "section" to section
                )
            }
            refresh()
            scheduleSync()
        }
    }

    fun attach(name: String, bytes: ByteArray) {
        launch {
            // A locked note keeps the file until it is unlocked.
            lockedUuid?.let { uuid ->
                pendingAttachment?.bytes?.fill(0)
                pendingAttachment = PendingAttachment(uuid, name, bytes)
                status = "Unlock this note to attach the selected file"
                return@launch
            }
            if (!flush()) return@launch
            saveLock.withLock {
                val current = note ?: return@launch
                val baseRevision = generation
                val value = repository.call(
                    "attach",
                    "uuid" to current.getString("uuid"),
                    "revision" to current.getLong("revision"),
                    "name" to name,
                    "data" to Base64.encodeToString(bytes, Base64.NO_WRAP)
                )
                val next = value.getJSONObject("note")
                // The link is whatever the server appended after the old body. For example, if the
                // old body is "Hi" and the new one is "Hi\n[f.png](...)", the text after "Hi" is
                // appended to any text typed meanwhile.
                val inserted = next.getString("body").removePrefix(current.getString("body"))
                // Edits made during the request are kept and the inserted link is appended.
                body = if (baseRevision == generation) next.getString("body") else body + inserted
                note = next
                attachments = value.getJSONArray("attachments").objects()
                scheduleSync()
            }
        }
    }

    fun detach(id: String) {
        launch {
            if (!flush()) return@launch
            saveLock.withLock {
                val current = note ?: return@launch
                val baseRevision = generation
                // The attachment is looked up before the request so its link can still be rebuilt
                // once the attachments list is replaced.
                val attachment = attachments.firstOrNull { it.getString("id") == id }
                val value = repository.call(
                    "detach",
                    "uuid" to current.getString("uuid"),
                    "revision" to current.getLong("revision"),
                    "id" to id
                )
                val next = value.getJSONObject("note")
                // Edits made during the request are kept; only the attachment link is removed.
                body = when {
                    baseRevision == generation -> next.getString("body")
                    attachment != null -> {
                        val image = attachment.getString("mime").startsWith("image/")
                        val token = (if (image) "!" else "") + "[${attachment.getString("name")}](aurora-attachment://$id)"
                        body.replace(token, "")
                    }
                    else -> body
                }
                note = next
                attachments = value.getJSONArray("attachments").objects()
                scheduleSync()
            }
        }
    }
}
