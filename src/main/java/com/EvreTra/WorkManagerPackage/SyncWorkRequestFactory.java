package com.EvreTra.WorkManagerPackage;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * Builds the WorkManager request of the background sync: SyncWorker, once the delay has passed
 * and a network is up.
 */
public class SyncWorkRequestFactory {

    public OneTimeWorkRequest create(int delayMinutes) {
        return new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
    }
}
