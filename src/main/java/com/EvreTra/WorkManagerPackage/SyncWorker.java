package com.EvreTra.WorkManagerPackage;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.EvreTra.AlarmManagerPackage.AlarmReceiver;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The WorkManager start of the background sync; it runs what the hourly alarm runs.
 */
public class SyncWorker extends Worker {

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new AlarmReceiver().onReceive(getApplicationContext(), new Intent());
        return Result.success();
    }
}
