/*
 * Keeps the local notes store in step with one JSON library file in a WebDAV folder. syncCommand
 * handles the settings requests (prepare, configure, disconnect, resolve) and reports status.
 * synchronize downloads the library and runs a three-way merge of each key against the "base"
 * table, which holds the last agreed version. It then uploads the merged result under an ETag
 * precondition, and only after that records the new base and conflicts. The stored "sync_config"
 * state gates all of this, and connect builds every HTTP request from it.
 */
package io.github.quatetix.notes

import android.util.Base64
import io.github.quatetix.notes.NotesRepository.Companion.digest
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date

/** The library's one file in the WebDAV folder: `{format, items: {key: item}}`, readable JSON. */
private const val LIBRARY = "notes-library.json"

/**
 * Every branch returns fresh status so the caller can redraw at once, except sync_prepare, which
 * returns a candidate config without storing it; sync_configure stores whatever config it is
 * handed.
 */
internal fun NotesRepository.syncCommand(name: String, request: JSONObject): JSONObject = when (name) {
    "sync_status" -> syncStatus()
    "sync_prepare" -> {
        // The folder always ends with a slash so connect can append LIBRARY directly, e.g. a typed
        // ".../dav" becomes ".../dav/".
        val folder = request.getString("folder").trim().let { if (it.endsWith("/")) it else "$it/" }
        if (!folder.startsWith("https://") && !folder.startsWith("http://")) throw NotesFailure("folder", "Enter the WebDAV folder's http:// or https:// address")
        val username = request.optString("username").trim()
        // The key names the stored password for credentials.lookup in connect; it is derived from
        // folder and username, so changing either gives a different key.
        JSONObject().put("folder", folder).put("username", username).put("automatic", request.optBoolean("automatic")).put("key", "webdav-" + digest("$folder\n$username"))
    }
    "sync_configure" -> {
        // A first configure also clears base and conflicts, since a missing config never equals
        // the new folder.
        val config = request.getJSONObject("config")
        // Another folder is another library: the merge starts again and local notes stay.
        if (syncConfig()?.getString("folder") != config.getString("folder")) forgetSync()
        store.setState("sync_config", config.toString())
        syncStatus()
    }
    "sync_disconnect" -> {
        // Only base, conflicts and the message are cleared; the notes in items stay on the device.
        forgetSync()
        store.setState("sync_config", null)
        syncStatus()
    }
    "resolve" -> {
        val key = request.getString("key")
        // The token is the digest recorded when synchronize found the conflict, so it stops
        // matching once a later sync records a different remote version or clears the conflict.
        val conflict = store.text("conflicts", key)?.let(::JSONObject)
        if (conflict == null || conflict.getString("token") != request.getString("token")) throw NotesFailure("conflict", "This conflict changed. Review it again.")
        val remote = conflict.opt("remote") as? String
        // Taking the remote version writes it, or its deletion, into items; with base set to the
        // same value below, nothing is pending for this key afterwards.
        if (!request.getBoolean("keep_local")) applyRemote(key, remote)
        // Keeping this device's version makes it the newer side, so the next sync uploads it.
        store.write("base", key, remote)
        store.write("conflicts", key, null)
        syncStatus()
    }
    else -> throw NotesFailure("unknown", "Unknown request $name")
}

/**
 * Null when sync was never configured or was disconnected.
 */
private fun NotesRepository.syncConfig() = store.state("sync_config")?.let(::JSONObject)

private fun NotesRepository.forgetSync() {
    // With base empty, a key present on both sides with different content becomes a conflict on
    // the next merge instead of being overwritten.
    for (table in listOf("base", "conflicts")) store.rows(table).keys.forEach { store.write(table, it, null) }
    store.setState("sync_message", null)
}

private fun NotesRepository.syncStatus(): JSONObject {
    val config = syncConfig()
    val open = store.rows("conflicts")
    // The remote copy is left out of the report; it stays in the conflicts table for resolve to
    // apply.
    val conflicts = open.map { (key, value) -> JSONObject(value!!).put("key", key).apply { remove("remote") } }
    // Open conflicts take priority over the last sync message, so one conflict shows the retained
    // message even right after a successful sync.
    val status = JSONObject().put("conflicts", org.json.JSONArray(conflicts)).put("pending", 0).put("message", if (open.isNotEmpty()) "Conflicts retained · Review in Settings" else store.state("sync_message") ?: "Ready to sync")
    // Without config, pending stays 0.
    if (config == null) return status
    val local = store.rows("items")
    val base = store.rows("base")
    // Counts keys whose local version differs from base, ignoring revision: a new local note with
    // no base, or a local deletion with no items row, each count one; keys in conflict are left
    // out.
    val pending = (local.keys + base.keys).count { it !in open && !same(local[it], base[it]) }
    return status.put("config", config).put("pending", pending)
}

/** Two versions of an item are the same when they differ at most in this device's revision counter. */
private fun same(first: String?, second: String?): Boolean =
    first == second || (first != null && second != null && JSONObject(first).apply { remove("revision") }.toString() == JSONObject(second).apply { remove("revision") }.toString())

/**
 * Writes a downloaded version into items, or deletes the key when the version is null.
 */
private fun NotesRepository.applyRemote(key: String, value: String?) {
    if (value == null) return store.delete(key)
    val item = JSONObject(value)
    // Notes get a fresh local revision from store.next(), since revision is this device's own
    // counter and same() ignores it; other keys are stored as received.
    if (key.startsWith("note:")) item.put("revision", store.next())
    store.put(key, item)
}

/**
 * Returns null without network access when no config exists, or when automatic sync is off and the
 * call is not manual.
 */
internal fun NotesRepository.synchronize(manual: Boolean): JSONObject? {
    // With automatic sync off, only a manual request reaches the server.
    val config = syncConfig()?.takeIf { manual || it.optBoolean("automatic") } ?: return null
    try {
        progress = "Downloading the WebDAV library…"
        val download = connect(config, "GET")
        // A 404 means the library file does not exist yet: the merge runs against an empty remote
        // and the upload below creates the file.
        val (library, etag) = when (val code = download.responseCode) {
            HttpURLConnection.HTTP_OK -> JSONObject(download.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }) to download.getHeaderField("ETag")
            HttpURLConnection.HTTP_NOT_FOUND -> null to null
            else -> throw refused(code)
        }
        progress = "Merging notes…"
        val remote = library?.optJSONObject("items") ?: JSONObject()
        val local = store.rows("items")
        val base = store.rows("base")
        val merged = JSONObject()
        val settled = mutableMapOf<String, String?>()
        val conflicts = mutableMapOf<String, JSONObject>()
        // The union of keys from items, the library and base means a deletion on either side is
        // still visited; the set visits keys in sorted order.
        for (key in (local.keys + remote.keys().asSequence() + base.keys).toSortedSet()) {
            val mine = local[key]
            val theirs = remote.optJSONObject(key)?.toString()
            val was = base[key]
            val changedHere = !same(mine, was)
            val changedThere = !same(theirs, was)
            // E.g. base A, mine A, theirs B takes B; base A, mine null, theirs B restores B
            // locally; base A, mine C, theirs B with C different from B is a conflict.
            val result = when {
                // A local-only edit is uploaded and settled as the new base; with neither side
                // changed, theirs is kept, and it equals base.
                !changedThere -> if (changedHere) mine.also { settled[key] = it } else theirs
                !changedHere || mine == null || same(mine, theirs) -> theirs.also {
                    // The local store is written only when the content differs, so an identical
                    // note keeps its revision.
                    if (!same(mine, theirs)) applyRemote(key, theirs)
                    settled[key] = theirs
                }
                else -> theirs.also {
                    // Both sides changed: each keeps its version until the person chooses.
                    val title = JSONObject(mine).let { item -> item.optString("title").ifBlank { item.optString("name") } }.ifBlank { key }
                    // merged keeps theirs so the upload leaves the remote version intact, and
                    // settled gets no entry so base stays at the old ancestor; the title falls
                    // back to name, then to the key.
                    conflicts[key] = JSONObject().put("token", digest(theirs ?: "deleted:$key")).put("title", title)
                        .put("remote_deleted", theirs == null).put("remote", theirs ?: JSONObject.NULL)
                }
            }
            // A null result leaves the key out of merged, which removes it from the uploaded
            // library.
            result?.let { merged.put(key, JSONObject(it)) }
        }
        // Upload only when the file is missing or the merge changed it; otherwise this run only
        // updates base and conflicts.
        if (library == null || merged.toString() != remote.toString()) {
            progress = "Uploading changes…"
            val payload = JSONObject().put("format", "notes-library-1").put("items", merged).toString().toByteArray(Charsets.UTF_8)
            // If-Match keeps a concurrent writer's upload from being overwritten.
            val upload = connect(config, "PUT", payload, if (etag != null) "If-Match" to etag else "If-None-Match" to "*")
            val code = upload.responseCode
            if (code == HttpURLConnection.HTTP_PRECON_FAILED) throw NotesFailure("busy", "The WebDAV library changed during sync. Synchronize again.")
            if (code !in 200..299) throw refused(code)
        }
        // Base and conflicts are written only after a successful upload, so a failed run leaves
        // them as they were; local changes already made by applyRemote then equal the remote side
        // and settle on the next run.
        settled.forEach { (key, value) -> store.write("base", key, value) }
        // All earlier conflicts are dropped first; any still unresolved were found again by this
        // merge and are written back below.
        store.rows("conflicts").keys.forEach { store.write("conflicts", it, null) }
        conflicts.forEach { (key, value) -> store.write("conflicts", key, value.toString()) }
        store.setState("sync_message", "Synchronized at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()))
        return syncStatus()
    } catch (error: IOException) {
        throw NotesFailure("network", "WebDAV server unreachable. Local notes are saved.")
    } finally {
        // progress is cleared on every exit, including failures.
        progress = ""
    }
}

private fun refused(code: Int) = when (code) {
    // 401 and 403 both point at the credentials; any other unexpected code points at the folder
    // address.
    HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> NotesFailure("login", "WebDAV refused the username or password")
    else -> NotesFailure("server", "WebDAV answered with HTTP $code. Check the folder address.")
}

/** The stored password is looked up only for this request and zeroed once in the header. */
private fun NotesRepository.connect(config: JSONObject, method: String, body: ByteArray? = null, header: Pair<String, String>? = null): HttpURLConnection {
    // Every request targets the one library file inside the configured folder.
    val connection = URL(config.getString("folder") + LIBRARY).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    // With caches off, each GET reaches the server and returns a current ETag.
    connection.useCaches = false
    val password = credentials.lookup(config.getString("key"))
    val username = config.optString("username")
    // Basic auth is sent only when a username or password exists; with both empty no Authorization
    // header is set.
    if (username.isNotEmpty() || password.isNotEmpty()) {
        // username:password is built as bytes, so the password never becomes a String before
        // encoding.
        val pair = username.toByteArray(Charsets.UTF_8) + ':'.code.toByte() + password
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair, Base64.NO_WRAP))
        pair.fill(0)
    }
    password.fill(0)
    // Request headers must be set before the output stream opens, so the precondition header comes
    // before the body.
    header?.let { connection.setRequestProperty(it.first, it.second) }
    body?.let {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Fixed-length streaming sets Content-Length and sends the body without buffering it
        // whole; the caller's responseCode read then waits for the answer.
        connection.setFixedLengthStreamingMode(it.size)
        connection.outputStream.use { stream -> stream.write(it) }
    }
    return connection
}
