/*
 * Shows the pin entry screen, but first, on each create, schedules hourly background sync three
 * ways (an alarm, a unique WorkManager job and a JobScheduler job) and clears the saved timesheet
 * entry fields. It then routes by stored state: MobileVerification, LdapAuthentication or
 * SetupPrivatePin when a step is missing, a SIM message when the registered SIM is absent, and pin
 * entry otherwise. A complete pin is compared with the stored private pin while the failure count
 * kept in AppConstants is below 4; the next entry locks the user out and sends them back to LDAP
 * authentication. The static isActive flag gates the delayed setup steps.
 */
package com.EvreTra;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.EvreTra.AlarmManagerPackage.AlarmHelper;
import com.EvreTra.JobScheduler.JobService;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.sync.InitialSetupWorker;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.WorkManagerPackage.SyncWorkRequestFactory;
import com.EvreTra.utils.DialogUtils;
import com.poovam.pinedittextfield.CirclePinField;
import com.poovam.pinedittextfield.PinField;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

  /**
   * Static and shared; true from onCreate until onPause, onStop or back. Read by the 15 second
   * setup timer before it shows a message or opens DemoSlider.
   */
  public static boolean isActive = false;

  /**
   * Passed to SyncWorkRequestFactory.create when the sync work is enqueued.
   */
  final int syncIntervalMinutes = 60;
  /**
   * Unique work name; with ExistingWorkPolicy.KEEP a second enqueue under this name while the
   * first is pending or running is ignored, so repeated creates do not stack copies.
   */
  final String syncWorkName = "EvreTraBackgroundSync";

  /**
   * Collects the ICCID of every active subscription and reports whether the SIM serial saved in
   * AppConstants is among them; with no active SIM the list stays empty and the result is false.
   * Reading the subscription list needs the READ_PHONE_STATE permission.
   */
  private boolean hasRegisteredSim() {
    ArrayList<String> simIdList = new ArrayList<>();
    SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
    List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
    // The list is null when no SIM card is active
    if (activeSubscriptionInfoList != null) {
      for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
        // This is the ICCID of the SIM card
        String iccid = subscriptionInfo.getIccId();
        if (iccid != null) simIdList.add(iccid);
      }
    }

    return (simIdList.contains(AppConstants.getSimSerial(LoginActivity.this)));
  }

  /**
   * The forgot-pin flag set here is what LdapAuthentication.onBackPressed checks to return to this
   * screen; the failure count is reset to 0 before leaving.
   */
  public void bindForgotPin() {
    TextView forgotPin = findViewById(R.id.forgot_pin);
    forgotPin.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AppConstants.saveForgotPinClicked(true, LoginActivity.this);
        AppConstants.setFailedPinAttempts(0);
        DialogUtils.openActivity(LoginActivity.this, LdapAuthentication.class);
      }
    });
  }

  // schedule the job periodically
  public void scheduleJob() {
    // Only schedules when DialogUtils.isJobScheduled reports no job yet. The job runs on any
    // network, survives reboots through setPersisted, which needs the RECEIVE_BOOT_COMPLETED
    // permission, and repeats every 1000 * 60 * 60 = 3,600,000 ms, one hour.
    if (!DialogUtils.isJobScheduled(this)) {
      ComponentName componentName = new ComponentName(this, JobService.class);
      JobInfo info = new JobInfo.Builder(DialogUtils.SYNC_JOB_ID, componentName).setRequiresCharging(false)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true)
          .setPeriodic(1000 * 60 * 60)
          .build();
      JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
      assert scheduler != null;
      scheduler.schedule(info);
    }
  }

  // on Back btn click during Login pin, the application should exit.
  @Override
  public void onBackPressed() {
    // Clears isActive so the setup timer skips its message, then ends the process.
    isActive = false;
    finish();
    System.exit(0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    isActive = true;

    // Schedule background sync in 1 hour
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // On API 23 and above a one-shot alarm clock entry fires 3,600,000 ms (one hour) from now,
      // with the same pending intent as both the show intent and the operation; older versions get
      // an inexact alarm repeating every hour from the same start.
      AlarmHelper.getAlarmManager(this)
          .setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000L,
                  AlarmHelper.getAlarmIntent(this)),
              AlarmHelper.getAlarmIntent(this));
    } else {
      AlarmHelper.getAlarmManager(this)
          .setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000L,
              60 * 60 * 1000, AlarmHelper.getAlarmIntent(this));
    }

    // Schedule the background sync work
    WorkManager.getInstance().enqueueUniqueWork(syncWorkName, ExistingWorkPolicy.KEEP,
        new SyncWorkRequestFactory().create(syncIntervalMinutes));
    scheduleJob();    // Schedule Job to sync data every 1 hour

    Window window = this.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_bar_color));

    /**
     * Reset the saved timesheet entry fields
     */

    AppConstants.saveTimesheetId("", LoginActivity.this);
    AppConstants.saveTempId("", LoginActivity.this);
    AppConstants.saveProject("", LoginActivity.this);
    AppConstants.saveTask("", LoginActivity.this);
    AppConstants.saveWorkplace("", LoginActivity.this);
    AppConstants.saveReason("", LoginActivity.this);
    AppConstants.saveDuration("", LoginActivity.this);
    AppConstants.saveDescription("", LoginActivity.this);

    // Checked in setup order: mobile verification, LDAP authentication, private pin, then SIM; the
    // first missing step decides which screen opens, and pin entry is wired only when all four
    // pass.
    if (AppConstants.isMobileAuthenticated(this)) {
      if (AppConstants.isLdapAuthenticated(this)) {
        if (AppConstants.isPinSet(this)) {
          if (hasRegisteredSim()) {

            // Forces the soft keyboard open for the pin field; it is hidden again once the pin is
            // complete.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            TextView userName = findViewById(R.id.loggedUserName);
            userName.setText(AppConstants.getUserName(this));

            final CirclePinField pinField = findViewById(R.id.login_pin_input);

            bindForgotPin();

            // Guarded because findViewById returns null when the layout has no view with this id.
            if (pinField != null) {
              pinField.setOnTextCompleteListener(new PinField.OnTextCompleteListener() {
                @Override public boolean onTextComplete(String content) {

                  DialogUtils.hideKeyboard(LoginActivity.this);
                  if (pinField.getText() != null) {

                    // Count trace: the pin is compared while the count is 0 to 3 and each wrong
                    // pin adds one, so the fifth entry, made with a count of 4, is not compared
                    // and goes straight to the lockout branch.
                    if (AppConstants.getFailedPinAttempts() < 4) {
                      if (pinField.getText().toString()
                          .equals(AppConstants.getSetupPrivatePin(LoginActivity.this))) {

                        // A true flag means setup has already run (DemoSlider sets it on exit), so
                        // the pin opens TimesheetViewClass directly; false runs the first-login
                        // setup below.
                        if (AppConstants.isAppRunningFirstTime(LoginActivity.this)) {

                          AppConstants.isEnabled = true;
                          AppConstants.setFailedPinAttempts(0);
                          Intent intent =
                              new Intent(LoginActivity.this, TimesheetViewClass.class);
                          startActivity(intent);

                          finish();
                        } else {    // A dialog Manager to be shown for Initial setup worker at very first login
                          // First-login setup needs a connection; offline, the pin is cleared and
                          // nothing else changes.
                          if (DialogUtils.isOnline(LoginActivity.this)) {
                            Dialog progressDialog = DialogUtils.createProgressDialog(LoginActivity.this,
                                getResources().getColor(R.color.app_bar_color),
                                "Setting up your projects and tasks",
                                getResources().getColor(R.color.app_bar_color));
                            // getWindow can be null for a dialog, hence the check before widening
                            // it to full width.
                            if (progressDialog.getWindow() != null) {
                              progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                  WindowManager.LayoutParams.WRAP_CONTENT);
                            }
                            progressDialog.show();

                            // Network work runs off the main thread in this order: initial data, a
                            // JobService sync, then timesheet and task syncs. Nothing on the main
                            // thread waits for it to end.
                            new Thread(new Runnable() {
                              @Override public void run() {
                                InitialSetupWorker initialSetup =
                                    new InitialSetupWorker(LoginActivity.this);
                                initialSetup.fetchInitialData();

                                // Perform background sync to sync / fetch timesheets from server ///

                                JobService jobService = new JobService();
                                jobService.syncNow(LoginActivity.this);

                                TimesheetSyncClient client =
                                    new TimesheetSyncClient(LoginActivity.this);
                                client.syncTimesheets();
                                client.syncTasks();
                              }
                            }).start();

                            // Saved as false right away, before the thread has finished.
                            AppConstants.saveAppRunningFirstTime(false, LoginActivity.this);

                            // Equal total and interval make this a single 15 s delay; onTick is
                            // empty and onFinish does the work.
                            new CountDownTimer(15000, 15000) {
                              @Override public void onTick(long millisUntilFinished) {
                              }

                              // onFinish does not check whether the setup thread has finished: if
                              // the screen is still active after 15 s it shows the connection
                              // message and, 3 s later, resets the failure count and opens
                              // DemoSlider, which then sets the first-time flag to true.
                              @Override public void onFinish() {
                                AppConstants.saveAppRunningFirstTime(false, LoginActivity.this);
                                if (isActive) {
                                  DialogUtils.showMessage(LoginActivity.this,
                                      "Server connection failed, Please try manual sync");
                                  new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                      AppConstants.setFailedPinAttempts(0);
                                      Intent intent =
                                          new Intent(LoginActivity.this, DemoSlider.class);
                                      startActivity(intent);
                                      finish();
                                    }
                                  }, 3000);
                                }
                              }
                            }.start();
                          } else {
                            DialogUtils.showMessage(LoginActivity.this,
                                "Please be online for first time login");
                            pinField.getText().clear();
                          }
                        }
                      } else {
                        // Example: on the first wrong pin the count is 0, so the message says 1
                        // out of 5, and the count then becomes 1.
                        DialogUtils.showMessage(LoginActivity.this,
                            "Incorrect pin, please try again! (" +
                                (AppConstants.getFailedPinAttempts() + 1) + " out of 5 attempts)");
                        AppConstants.setFailedPinAttempts(AppConstants.getFailedPinAttempts() + 1);
                        // Clears the field so the next pin is typed from scratch.
                        pinField.setText(null);
                      }
                    } else {
                      // Lockout: LDAP and pin flags are cleared so the routing in onCreate sends
                      // later launches to LdapAuthentication, and to SetupPrivatePin once LDAP is
                      // authenticated again; the count is reset for the next pin.
                      DialogUtils.showMessage(LoginActivity.this, "Maximum attempts reached");

                      AppConstants.saveLdapAuthenticated(false, LoginActivity.this);
                      AppConstants.savePinSet(false, LoginActivity.this);
                      AppConstants.setFailedPinAttempts(0);

                      Intent intent = new Intent(LoginActivity.this, PopUpActivity.class);
                      intent.putExtra("alert_message",
                          "Maximum attempts reached !\n We care about your security, kindly " +
                              "authenticate yourself to proceed.");
                      startActivity(intent);

                      // The 4 s delay leaves the PopUpActivity message on screen before the LDAP
                      // screen opens.
                      new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                          DialogUtils.openActivity(LoginActivity.this, LdapAuthentication.class);
                        }
                      }, 4000);
                    }
                  }
                  return false;
                }
              });
            }
            /**
             * If SIM is not being inserted
             */
          } else {
            // With an unregistered or missing SIM the pin field gets no listener, so no pin can be
            // checked from this screen.
            DialogUtils.showMessage(this, "Please insert the registered sim");
          }
          /**
           * If a new device, It should be redirected to setup private pin
           */
        } else {
          // LDAP is authenticated but no pin is stored, so pin setup opens.
          DialogUtils.openActivity(this, SetupPrivatePin.class);
        }

        // Authentication page directs to LDAP activity
      } else {
        DialogUtils.openActivity(this, LdapAuthentication.class);
      }

      // Mobile verification page directs to Mobile verification activity
    } else {
      DialogUtils.openActivity(this, MobileVerification.class);
    }
  }

  /**
   * OnStop and OnPause mark the activity as no longer in the foreground
   */

  @Override protected void onStop() {
    isActive = false;
    super.onStop();
  }

  /**
   * Cleared here and in onStop; onCreate is where it is set true.
   */
  @Override protected void onPause() {
    isActive = false;
    super.onPause();
  }
}
