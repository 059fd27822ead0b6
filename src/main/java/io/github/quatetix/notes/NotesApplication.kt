package io.github.quatetix.notes

import android.app.Application
import androidx.work.Configuration

/** Lets WorkManager start on demand for SyncScheduler. */
class NotesApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
