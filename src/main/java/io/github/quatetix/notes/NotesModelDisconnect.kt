/*
 * Deletes the credentials stored under key through the repository's credentials.
 */
package io.github.quatetix.notes

internal fun NotesModel.deleteCredentials(key: String) = repository.credentials.delete(key)
