/*
 * Runs work, recording any failure's message in error instead of throwing.
 */
package io.github.quatetix.notes

import java.util.concurrent.CancellationException

internal suspend fun NotesModel.runGuarded(work: suspend () -> Unit) {
    try {
        work()
    } catch (error: Exception) {
        // Cancellation is rethrown so that coroutine cancellation still propagates.
        if (error is CancellationException) throw error
        this.error = error.message ?: "Notes operation failed; your content was retained"
    }
}
