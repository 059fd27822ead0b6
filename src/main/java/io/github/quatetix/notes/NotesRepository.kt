package io.github.quatetix.notes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLConnection
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's local store. Every synced object is one JSON document in `items`, keyed
 * `note:uuid`, `attachment:id`, `book:id`, `group:id` or `section:id`; `state` holds what stays on
 * this device (tree expansion, the sync account, the revision counter). Sync (NotesSync.kt) merges
 * `items` with the WebDAV library against `base`, what each item was at the last sync.
 */
class NotesRepository(context: Context) {
    internal val store = Store(context.applicationContext)
    val credentials = NotesCredentials(java.io.File(context.applicationContext.filesDir, "credentials"))
    @Volatile
    internal var progress = ""

    suspend fun call(name: String, vararg args: Pair<String, Any?>): JSONObject {
        if (name == "sync_progress") return JSONObject().put("message", progress)
        return guarded { command(name, JSONObject().apply { args.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }) }
    }

    suspend fun secret(name: String, password: ByteArray, vararg args: Pair<String, Any?>): JSONObject = try {
        val request = JSONObject().apply { args.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }
        guarded { if (name == "protect") protect(request, password) else unlock(request, password) }
    } finally {
        password.fill(0)
    }

    suspend fun sync(manual: Boolean): JSONObject? = guarded { synchronize(manual) }

    internal suspend fun <T> guarded(work: () -> T): T = withContext(Dispatchers.IO) { lock.withLock { work() } }

    private fun command(name: String, request: JSONObject): JSONObject = when (name) {
        "snapshot" -> snapshot(request.optString("view", "all"), request.optString("id"), request.optString("query"), request.optInt("offset"))
        "set_tree_expanded" -> {
            val key = if (request.optBoolean("group")) "collapsed_folders" else "collapsed_notebooks"
            val collapsed = strings(store.state(key)).toMutableSet()
            if (request.getBoolean("expanded")) collapsed.remove(request.getString("id")) else collapsed.add(request.getString("id"))
            store.setState(key, JSONArray(collapsed.toList()).toString())
            val workspace = workspace()
            JSONObject().put("collapsed_notebooks", JSONArray(strings(store.state("collapsed_notebooks")))).put("folders", workspace.getJSONArray("folders"))
        }
        "detail" -> detail(note(request.getString("uuid")))
        "create" -> {
            val now = System.currentTimeMillis()
            val note = JSONObject().put("uuid", UUID.randomUUID().toString()).put("title", request.optString("title")).put("body", request.optString("body"))
                .put("notebook", request.optString("book").ifBlank { "personal" }).put("tags", JSONArray()).put("favorite", false).put("pinned", false)
                .put("trashed", false).put("protected", false).put("section", JSONObject.NULL).put("created", now).put("updated", now).put("revision", store.next())
            store.put("note:" + note.getString("uuid"), note)
            detail(note)
        }
        "save" -> {
            val draft = request.getJSONObject("note")
            val note = current(draft.getString("uuid"), draft.getLong("revision"))
            for (field in listOf("title", "notebook", "tags", "favorite", "pinned")) note.put(field, draft.get(field))
            writeBody(note, draft.getString("body"))
            changed(note)
            detail(note).apply { remove("protected") }
        }
        "copy_draft" -> {
            val draft = request.getJSONObject("note")
            val source = note(draft.getString("uuid"))
            val key = if (source.optBoolean("protected")) unlocked[source.getString("uuid")] ?: throw locked() else null
            val now = System.currentTimeMillis()
            val copy = JSONObject(source.toString()).put("uuid", UUID.randomUUID().toString()).put("created", now).put("section", JSONObject.NULL)
            for (field in listOf("title", "notebook", "tags", "favorite", "pinned")) copy.put(field, draft.get(field))
            key?.let { unlocked[copy.getString("uuid")] = it }
            writeBody(copy, draft.getString("body"))
            changed(copy)
            detail(copy)
        }
        "trash" -> JSONObject().put("note", changed(current(request.getString("uuid"), request.getLong("revision")).put("trashed", request.getBoolean("trashed"))))
        "purge" -> {
            val note = current(request.getString("uuid"), request.getLong("revision"))
            attachments(note.getString("uuid")).forEach { store.delete("attachment:" + it.getString("id")) }
            store.delete("note:" + note.getString("uuid"))
            JSONObject()
        }
        "place" -> {
            val note = current(request.getString("uuid"), request.getLong("revision"))
            // Filing keeps the revision, so the open editor's next save still matches it.
            store.put("note:" + note.getString("uuid"), note.put("section", request.opt("section") ?: JSONObject.NULL))
            detail(note)
        }
        "attach" -> {
            val note = current(request.getString("uuid"), request.getLong("revision"))
            val name = request.getString("name")
            val mime = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            val id = UUID.randomUUID().toString()
            val data = Base64.decode(request.getString("data"), Base64.NO_WRAP)
            val stored = contentKey(note)?.let { seal(it, data) } ?: data
            store.put("attachment:$id", JSONObject().put("id", id).put("note", note.getString("uuid")).put("name", name).put("mime", mime).put("data", Base64.encodeToString(stored, Base64.NO_WRAP)))
            val body = readBody(note)
            val link = link(name, mime, id)
            writeBody(note, if (body.isEmpty()) link else "$body\n$link")
            changed(note)
            detail(note).apply { remove("protected") }
        }
        "detach" -> {
            val note = current(request.getString("uuid"), request.getLong("revision"))
            val id = request.getString("id")
            val attachment = store.get("attachment:$id") ?: throw NotesFailure("missing", "This attachment no longer exists")
            val link = link(attachment.getString("name"), attachment.getString("mime"), id)
            store.delete("attachment:$id")
            writeBody(note, readBody(note).replace(link, ""))
            changed(note)
            detail(note).apply { remove("protected") }
        }
        "attachment_data" -> {
            val attachment = store.get("attachment:" + request.getString("id")) ?: throw NotesFailure("missing", "This attachment no longer exists")
            val data = Base64.decode(attachment.getString("data"), Base64.NO_WRAP)
            val plain = contentKey(note(attachment.getString("note")))?.let { open(it, data) } ?: data
            JSONObject(attachment.toString()).put("data", Base64.encodeToString(plain, Base64.NO_WRAP))
        }
        "protection" -> JSONObject().put("protected", note(request.getString("uuid")).optBoolean("protected"))
        "close" -> JSONObject().also { unlocked.clear() }
        "create_book" -> JSONObject().put("id", UUID.randomUUID().toString()).put("name", request.getString("name")).put("folder", request.opt("parent") ?: JSONObject.NULL)
            .put("pinned", false).put("layout", "list").also { store.put("book:" + it.getString("id"), it) }
        "create_group" -> JSONObject().put("id", UUID.randomUUID().toString()).put("name", request.getString("name")).also { store.put("group:" + it.getString("id"), it) }
        "rename_book" -> {
            val id = request.getString("id")
            val book = store.get("book:$id") ?: throw NotesFailure("missing", "This notebook no longer exists")
            book.put("name", request.getString("name")).put("folder", request.opt("parent") ?: JSONObject.NULL).put("pinned", request.getBoolean("pinned")).put("layout", request.getString("layout"))
            store.put("book:$id", book)
            book
        }
        "delete_book" -> {
            val id = request.getString("id")
            if (store.all("book:").any { it.optString("folder") == id }) throw NotesFailure("book", "Move the notebooks inside this notebook out first")
            store.all("note:").filter { it.getString("notebook") == id && !it.getBoolean("trashed") }.forEach { changed(it.put("trashed", true)) }
            store.all("section:").filter { it.getString("collection") == id }.forEach { store.delete("section:" + it.getString("id")) }
            store.delete("book:$id")
            JSONObject()
        }
        "create_section" -> JSONObject().put("id", UUID.randomUUID().toString()).put("collection", request.getString("book")).put("name", request.getString("name"))
            .also { store.put("section:" + it.getString("id"), it) }
        "web_destinations" -> JSONObject().put("destinations", JSONArray(store.all("book:").map { JSONObject().put("id", it.getString("id")).put("label", it.getString("name")) }))
        "capture_web" -> {
            val url = request.getString("url")
            val title = request.optString("title").ifBlank { url }
            command("create", JSONObject().put("title", title).put("body", "[$title]($url)").put("book", request.getString("book")))
        }
        else -> syncCommand(name, request)
    }

    private fun snapshot(view: String, id: String, query: String, offset: Int): JSONObject {
        val notes = store.all("note:")
        val live = notes.filter { !it.getBoolean("trashed") }
        val recent = System.currentTimeMillis() - RECENT
        val chosen = when (view) {
            "trash" -> notes.filter { it.getBoolean("trashed") }
            "recent" -> live.filter { it.getLong("updated") >= recent }
            "favorites" -> live.filter { it.getBoolean("favorite") }
            "book" -> live.filter { it.getString("notebook") == id }
            else -> live
        }.filter { note ->
            query.isBlank() || note.getString("title").contains(query, true) || strings(note.getJSONArray("tags").toString()).any { it.contains(query, true) } ||
                (!note.optBoolean("protected") && note.getString("body").contains(query, true))
        }.sortedWith(compareByDescending<JSONObject> { it.getBoolean("pinned") }.thenByDescending { it.getLong("updated") })
        val workspace = workspace(notes)
        val books = JSONObject()
        live.groupingBy { it.getString("notebook") }.eachCount().forEach { (book, count) -> books.put(book, count) }
        val folders = JSONObject()
        workspace.getJSONArray("folders").objects().forEach { folder ->
            folders.put(folder.getString("id"), workspace.getJSONArray("collections").objects().filter { it.optString("folder") == folder.getString("id") }.sumOf { books.optInt(it.getString("id")) })
        }
        val views = JSONObject().put("all", live.size).put("recent", live.count { it.getLong("updated") >= recent })
            .put("favorites", live.count { it.getBoolean("favorite") }).put("trash", notes.size - live.size)
        return JSONObject()
            .put("notes", JSONArray(chosen.drop(offset).take(PAGE).map(::public)))
            .put("more", chosen.size > offset + PAGE)
            .put("workspace", workspace)
            .put("counts", JSONObject().put("views", views).put("books", books).put("folders", folders))
            .put("collapsed_notebooks", JSONArray(strings(store.state("collapsed_notebooks"))))
    }

    private fun workspace(notes: List<JSONObject> = store.all("note:")): JSONObject {
        val collapsed = strings(store.state("collapsed_folders"))
        val members = JSONObject()
        notes.forEach { note -> note.optString("section").takeIf { note.has("section") && !note.isNull("section") }?.let { members.put(note.getString("uuid"), it) } }
        return JSONObject()
            .put("collections", JSONArray(store.all("book:").sortedBy { it.getString("name").lowercase() }))
            .put("folders", JSONArray(store.all("group:").sortedBy { it.getString("name").lowercase() }.map { JSONObject(it.toString()).put("collapsed", it.getString("id") in collapsed) }))
            .put("sections", JSONArray(store.all("section:").sortedBy { it.getString("name").lowercase() }))
            .put("members", members)
    }

    /** The body's link to an attachment; an image's carries `!`. */
    private fun link(name: String, mime: String, id: String) = (if (mime.startsWith("image/")) "!" else "") + "[$name](aurora-attachment://$id)"

    private fun note(uuid: String) = store.get("note:$uuid") ?: throw NotesFailure("missing", "This note no longer exists")

    /** The stored note, refused when it changed after the caller read `revision`. */
    private fun current(uuid: String, revision: Long): JSONObject {
        val note = note(uuid)
        if (note.getLong("revision") != revision) throw NotesFailure("stale", "This note changed elsewhere. Your draft is retained; save it as a copy to keep both.")
        return note
    }

    private fun changed(note: JSONObject): JSONObject {
        note.put("revision", store.next()).put("updated", System.currentTimeMillis())
        store.put("note:" + note.getString("uuid"), note)
        return public(note)
    }

    private fun attachments(uuid: String) = store.all("attachment:").filter { it.getString("note") == uuid }

    private fun detail(note: JSONObject): JSONObject {
        val shown = public(note).put("body", readBody(note))
        val files = attachments(note.getString("uuid")).map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("mime", it.getString("mime")) }
        return JSONObject().put("note", shown).put("attachments", JSONArray(files)).put("protected", note.optBoolean("protected"))
    }

    /** What the screens see of a note: a protected note's sealed content stays out. */
    private fun public(note: JSONObject) = JSONObject(note.toString()).apply { remove("salt"); remove("sealed") }

    // Protected notes: the body and attachments' data are sealed with AES-GCM under a key derived
    // from the password (PBKDF2); the key is held only while the note is unlocked.
    private val unlocked = mutableMapOf<String, SecretKey>()

    private fun contentKey(note: JSONObject): SecretKey? = if (!note.optBoolean("protected")) null else unlocked[note.getString("uuid")] ?: throw locked()

    private fun locked() = NotesFailure("locked", "This note is locked. Unlock it with its password.")

    private fun readBody(note: JSONObject): String = contentKey(note)?.let { String(open(it, Base64.decode(note.getString("sealed"), Base64.NO_WRAP)), Charsets.UTF_8) } ?: note.getString("body")

    private fun writeBody(note: JSONObject, body: String) {
        val key = contentKey(note) ?: return run { note.put("body", body) }
        note.put("body", "").put("sealed", Base64.encodeToString(seal(key, body.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
    }

    private fun protect(request: JSONObject, password: ByteArray): JSONObject {
        if (password.size < 8) throw NotesFailure("password", "Use at least 8 characters")
        val note = current(request.getString("uuid"), request.getLong("revision"))
        if (note.optBoolean("protected")) throw NotesFailure("protected", "This note is already protected")
        val salt = ByteArray(16).also(random::nextBytes)
        val key = derive(password, salt)
        val body = note.getString("body")
        val files = attachments(note.getString("uuid"))
        note.put("protected", true).put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
        unlocked[note.getString("uuid")] = key
        writeBody(note, body)
        files.forEach { store.put("attachment:" + it.getString("id"), it.put("data", Base64.encodeToString(seal(key, Base64.decode(it.getString("data"), Base64.NO_WRAP)), Base64.NO_WRAP))) }
        changed(note)
        unlocked.remove(note.getString("uuid"))
        return JSONObject().put("protected", true)
    }

    private fun unlock(request: JSONObject, password: ByteArray): JSONObject {
        val note = note(request.getString("uuid"))
        if (!note.optBoolean("protected")) return detail(note)
        val key = derive(password, Base64.decode(note.getString("salt"), Base64.NO_WRAP))
        try {
            open(key, Base64.decode(note.getString("sealed"), Base64.NO_WRAP))
        } catch (wrong: AEADBadTagException) {
            throw NotesFailure("password", "Wrong password. The note stays locked.")
        }
        unlocked[note.getString("uuid")] = key
        return detail(note)
    }

    private fun derive(password: ByteArray, salt: ByteArray): SecretKey {
        val chars = String(password, Charsets.UTF_8).toCharArray()
        val spec = PBEKeySpec(chars, salt, 120_000, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
            chars.fill(' ')
        }
    }

    private fun seal(key: SecretKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, ByteArray(12).also(random::nextBytes)))
        return cipher.iv + cipher.doFinal(data)
    }

    private fun open(key: SecretKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }

    internal class Store(context: Context) : SQLiteOpenHelper(context, "notes.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            for (table in listOf("items", "base", "conflicts", "state")) db.execSQL("CREATE TABLE $table (key TEXT PRIMARY KEY, value TEXT)")
            val personal = JSONObject().put("id", "personal").put("name", "Personal").put("folder", JSONObject.NULL).put("pinned", false).put("layout", "list")
            db.insert("items", null, ContentValues().apply { put("key", "book:personal"); put("value", personal.toString()) })
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        fun text(table: String, key: String): String? = readableDatabase.query(table, arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

        fun rows(table: String, prefix: String = ""): Map<String, String?> = readableDatabase.query(table, arrayOf("key", "value"), "key LIKE ?", arrayOf("$prefix%"), null, null, "key").use {
            buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) }
        }

        fun write(table: String, key: String, value: String?) {
            if (value == null) writableDatabase.delete(table, "key = ?", arrayOf(key))
            else writableDatabase.insertWithOnConflict(table, null, ContentValues().apply { put("key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE)
        }

        fun get(key: String) = text("items", key)?.let(::JSONObject)
        fun all(prefix: String) = rows("items", prefix).values.map { JSONObject(it!!) }
        fun put(key: String, value: JSONObject) = write("items", key, value.toString())
        fun delete(key: String) = write("items", key, null)
        fun state(key: String) = text("state", key)
        fun setState(key: String, value: String?) = write("state", key, value)
        fun next(): Long = ((state("revision")?.toLong() ?: 0L) + 1).also { setState("revision", it.toString()) }
    }

    internal companion object {
        const val PAGE = 50
        const val RECENT = 7L * 24 * 60 * 60 * 1000
        val random = SecureRandom()
        /** One lock for every instance in the process, so the sync worker's store and the app's never interleave. */
        val lock = Mutex()
        fun strings(value: String?) = value?.let { JSONArray(it) }?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
        fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
