/*
 * Runs one non-manual sync as WorkManager background work; any exception except cancellation
 * returns retry, so WorkManager runs it again later.
 */
package io.github.quatetix.notes

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException

/** Runs one sync in the background, as SyncScheduler schedules it; a failed sync is retried. */
class NotesSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        NotesRepository(applicationContext).sync(false)
        Result.success()
    } catch (error: Exception) {
        // Cancellation is rethrown so the work stops instead of being rescheduled.
        if (error is CancellationException) throw error
        Result.retry()
    }
}
