/*
 * Polls sync_progress every second until cancelled, updating status from message when present.
 */
package io.github.quatetix.notes

import kotlinx.coroutines.delay

internal suspend fun NotesModel.syncProgress() {
    while (true) {
        delay(1_000)
        val response = repository.call("sync_progress")
        status = response.optString("message", status)
    }
}
