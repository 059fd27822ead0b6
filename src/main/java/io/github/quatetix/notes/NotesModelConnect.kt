/*
 * A non-empty password is stored under key, while an empty one zero-fills lookup(key)'s result.
 */
package io.github.quatetix.notes

internal fun NotesModel.storeCredentials(key: String, password: ByteArray) = if (password.isEmpty()) repository.credentials.lookup(key).fill(0) else repository.credentials.store(key, password)
