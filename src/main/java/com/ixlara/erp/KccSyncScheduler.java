package com.ixlara.erp;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * Registers KccSyncWorker with WorkManager as unique work: one name for the periodic sync and one
 * for the one-time sync, so a new request never runs beside a pending one of the same kind. Both
 * wait for a network connection and are retried with exponential backoff.
 */
public class KccSyncScheduler {
    public static final String PERIODIC_WORK_NAME = "kcc_periodic_sync";
    public static final String ONE_TIME_WORK_NAME = "kcc_one_time_sync";

    private static Constraints networkConstraints() {
        return new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
    }

    /** Keeps a periodic sync that is already registered, so each launch does not restart its period. */
    public static void schedulePeriodicSync(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(KccSyncWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS, TimeUnit.MILLISECONDS)
            .build();
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** A one-time sync that is already pending is kept; it reads the whole queue when it runs. */
    public static void scheduleOneTimeSync(Context context) {
        scheduleOneTimeSync(context, ExistingWorkPolicy.KEEP);
    }

    public static void scheduleOneTimeSync(Context context, ExistingWorkPolicy policy) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(KccSyncWorker.class)
            .setConstraints(networkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS, TimeUnit.MILLISECONDS)
            .build();
        WorkManager.getInstance(context)
            .enqueueUniqueWork(ONE_TIME_WORK_NAME, policy, request);
    }
}
