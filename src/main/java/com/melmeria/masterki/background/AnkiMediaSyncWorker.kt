/*
 * Runs a media backfill in the background every six hours through WorkManager, whether or not a
 * network is available. The schedule method registers the periodic request under one unique name,
 * and each run builds a MediaBackfillManager, runs its cascade and logs the outcome.
 */
package com.melmeria.masterki.background

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.melmeria.masterki.anki.MediaBackfillManager
import java.util.concurrent.TimeUnit

/**
 * Background worker that periodically backfills Anki media on a 6-hour interval.
 * Failures are retried by WorkManager.
 */
class AnkiMediaSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Log.d(TAG, "AnkiMediaSyncWorker starting")
        return try {
            val manager = MediaBackfillManager(applicationContext)
            // The progress callback ignores both of its arguments, because only the final counts
            // are logged here.
            val result = manager.runCascade({ _, _ -> })
            Log.d(
                TAG,
                "AnkiMediaSyncWorker done: recovered=${result.recovered} " +
                    "stillMissing=${result.stillMissing} strategies=${result.strategiesUsed}",
            )
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "AnkiMediaSyncWorker failed: ${e.message}", e)
            // Any exception, not just a network error, leads to a retry, so the run is repeated
            // with WorkManager's backoff instead of waiting for the next six-hour period.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "AnkiMediaSyncWorker"
        private const val WORK_NAME = "anki_media_backfill_periodic"

        /**
         * Safe to call on every start: under the KEEP policy an existing schedule with this name
         * is left as it is, so repeated calls do not restart the six-hour timer.
         */
        fun schedule(context: Context) {
            val request =
                PeriodicWorkRequestBuilder<AnkiMediaSyncWorker>(6, TimeUnit.HOURS)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                            .build(),
                    )
                    .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "Periodic AnkiMediaSyncWorker scheduled")
        }
    }
}
