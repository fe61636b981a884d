/*
 * Static helpers that share some static state: the confirm dialog's views, at most one tracked
 * progress dialog, and a main-thread handler that ends the session. Screens are expected to call
 * onActivityPaused and onActivityResumed around each switch. A pause schedules endSession after
 * the timeout, and a resume within it cancels that, so moving between screens keeps the session
 * while staying away clears AppConstants.isEnabled. The validity and cutoff strings are both
 * produced by DateFormatter.formatDate.
 */
package com.EvreTra.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.b.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Small UI, network and session helpers shared by the screens and the background sync.
 */
public class DialogUtils {

    /** The views of the dialog that createConfirmDialog built last. */
    public static TextView confirmTitle, confirmMessage;
    public static Button confirmYesButton, confirmNoButton;

    /** Background time after which the app asks for the PIN again. */
    private static final long SESSION_TIMEOUT_MILLIS = 2000;
    /**
     * The id under which the sync job is scheduled. isJobScheduled looks for it among the pending
     * jobs.
     */
    public static final int SYNC_JOB_ID = 121;
    /**
     * Bound to the main looper, so both posted toasts and the session timer run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Runnable endSession = new Runnable() {
        @Override
        public void run() {
            // The timer only ever sets this flag to false and never back to true.
            AppConstants.isEnabled = false;
        }
    };
    /**
     * At most one progress dialog is tracked. showProgress dismisses the previous one before
     * showing another.
     */
    private static ProgressDialog progressDialog;

    /** Shows a toast; callable from any thread. */
    public static void showMessage(final Context context, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as offline, the same as having no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus.
        if (view != null && manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Opens the target screen in place of the current one. */
    public static void openActivity(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
        // Finishing removes the current screen from the back stack, so Back does not return to it.
        activity.finish();
    }

    /** A dialog with a title, a message and Yes/No buttons, reachable through the static fields. */
    public static Dialog createConfirmDialog(Context context) {
        Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels. At a density of 2.0 this is 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        confirmTitle = new TextView(context);
        confirmMessage = new TextView(context);
        confirmYesButton = new Button(context);
        confirmYesButton.setText("Yes");
        confirmNoButton = new Button(context);
        confirmNoButton.setText("No");
        LinearLayout buttons = new LinearLayout(context);
        // No is added before Yes, so it sits on the left of the horizontal row.
        buttons.addView(confirmNoButton);
        buttons.addView(confirmYesButton);
        layout.addView(confirmTitle);
        layout.addView(confirmMessage);
        layout.addView(buttons);
        dialog.setContentView(layout);
        return dialog;
    }

    public static Dialog createProgressDialog(Context context, int barColor, String message, int textColor) {
        Dialog dialog = new Dialog(context);
        // Not cancelable, so Back cannot close it while work is running.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        ProgressBar bar = new ProgressBar(context);
        bar.getIndeterminateDrawable().setTint(barColor);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(textColor);
        layout.addView(bar);
        layout.addView(text);
        dialog.setContentView(layout);
        return dialog;
    }

    public static void showProgress(Context context, String message) {
        // Dismisses any earlier dialog first, so it is not left showing without being tracked.
        dismissProgress();
        progressDialog = ProgressDialog.show(context, null, message, true);
    }

    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Reset even when the dialog is not showing, so a later call does nothing.
        progressDialog = null;
    }

    public static List<String> sortList(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order. Case-insensitive order puts apple
        // before Banana.
        List<String> sorted = new ArrayList<>(list);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /** Tokens are valid on the day they were issued: this is the value saved with them. */
    public static String getValidityValue() {
        return DateFormatter.formatDate(new Date());
    }

    /** Notifications generated before this date (a week ago) are old. */
    public static String getCutoffDate() {
        Calendar calendar = Calendar.getInstance();
        // Seven days back from now, formatted the same way as the validity value.
        calendar.add(Calendar.DATE, -7);
        return DateFormatter.formatDate(calendar.getTime());
    }

    public static boolean isPackageRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process name exactly, so a process named with a suffix such as :sync
                // does not count.
                if (process.processName.equals(packageName))
                    return true;
            }
        }
        return false;
    }

    public static boolean isJobScheduled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == SYNC_JOB_ID)
                    return true;
            }
        }
        return false;
    }

    /** The device user the app runs under. */
    public static String getCurrentAccount() {
        // The string form of the user handle. AccountChangeRequest saves it for the next start to
        // compare against.
        return Process.myUserHandle().toString();
    }

    /** A screen went to the background: unless another screen comes up soon, the session ends. */
    public static void onActivityPaused(Activity activity) {
        // Removing first means each pause restarts the wait instead of stacking several timers.
        mainHandler.removeCallbacks(endSession);
        mainHandler.postDelayed(endSession, SESSION_TIMEOUT_MILLIS);
    }

    public static void onActivityResumed() {
        // Cancels a pending end, so a return within two seconds keeps the session.
        mainHandler.removeCallbacks(endSession);
    }

    private static void runOnMainThread(Runnable action) {
        // Runs at once when already on the main thread. Otherwise it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            mainHandler.post(action);
    }
}
