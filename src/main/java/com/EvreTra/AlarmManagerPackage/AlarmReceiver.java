package com.EvreTra.AlarmManagerPackage;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.EvreTra.JobScheduler.JobService;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.f.TokenRequester;
import com.EvreTra.TimeSheet.sync.AppInitializer;
import com.EvreTra.TimeSheet.sync.InitialSetupWorker;
import com.EvreTra.utils.DateUtils;
import com.EvreTra.utils.DialogUtils;

import java.util.Date;

/**
 * Runs on each alarm: books the next alarm an hour ahead, then checks on a background thread
 * whether a sync is due.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvreTra:MyWakeLock");
        // The 10-minute timeout (10*60*1000 = 600000 ms) lets the lock lapse by itself even if
        // the release at the end of the background thread is never reached.
        wakeLock.acquire(10*60*1000L /*10 minutes*/);
        // Schedule the next alarm one hour from now
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API levels below 23, no next alarm is booked here.
            AlarmHelper.getAlarmManager(context).setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmHelper.getAlarmIntent(context)), AlarmHelper.getAlarmIntent(context));
        }
        final JobService jobService = new JobService();
        // This thread is not joined, so onReceive goes on to the weekly check without waiting for
        // it; the thread releases the wake lock when its work is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DateUtils.isSyncDue(context, new Date())) {
                    if (DialogUtils.isOnline(context)) {
                        // Saved only once online, so an offline attempt leaves the sync due.
                        AppConstants.saveRecentSyncTime(context, new Date());
                        if (AppConstants.isMobileAuthenticated(context)
                                && AppConstants.isLdapAuthenticated(context)
                                && AppConstants.isPinSet(context)) {
                            InitialSetupWorker initialSetupWorker;
                            if (!AppConstants.getReadToken(context).contains(" ") && !AppConstants.getWriteToken(context).contains(" ") && AppConstants.getValidity(context).equals(DialogUtils.getValidityValue())) {
                                new AppInitializer(context);
                                initialSetupWorker = new InitialSetupWorker(context);

                            } else {
                                TokenRequester tokenRequester = new TokenRequester(context);
                                tokenRequester.requestTokens();
                                new AppInitializer(context);
                                initialSetupWorker = new InitialSetupWorker(context);

                            }

                            initialSetupWorker.fetchInitialData();
                            // The lock is released only once the sync is done too.
                            jobService.syncNowAndWait(context);
                        }


                    }
                }
                wakeLock.release();
            }
        }).start();
        // Runs whether or not a sync was due, on the receiving thread.
        if (DialogUtils.isPackageRunning(context, "com.EvreTra")) {
            jobService.checkWeeklyHours(context);
        }
    }
}
