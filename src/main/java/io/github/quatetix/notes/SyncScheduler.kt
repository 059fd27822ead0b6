package io.github.quatetix.notes

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val WORK_NAME = "notes-webdav"

    fun reconcile(context: Context, automatic: Boolean) {
        val workManager = WorkManager.getInstance(context)
        if (!automatic) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        // KEEP leaves an already scheduled job untouched, so calling this repeatedly does not
        // restart its timer; a changed interval or constraint only applies once the work is
        // cancelled. The period is WorkManager's shortest allowed one, fifteen minutes.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(NotesSyncWorker::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }
}
