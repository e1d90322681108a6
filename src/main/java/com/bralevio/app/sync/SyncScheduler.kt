package com.bralevio.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bralevio.app.BraleVioApplication
import java.util.concurrent.TimeUnit

object SyncScheduler {
    const val WORK_NAME = "clip_sync"

    /** KEEP leaves an already scheduled sync as it is, so a restart does not reset its period. */
    fun schedulePeriodicSync(context: Context) {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}

/** Pushes every unsynced clip; a failed or impossible push asks WorkManager to retry later. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as BraleVioApplication).container.clipboardRepository
        return if (repository.syncPending()) Result.success() else Result.retry()
    }
}
