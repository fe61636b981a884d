/*
 * Verifies the device by having the user send an encrypted SMS and then polling the server until
 * the account counts as mobile-authenticated. Tapping the verify button lists the SIMs that have
 * an ICCID and, after a SIM is picked or chosen automatically, builds smsMessage from that SIM's
 * ICCID, a device identifier and the Unix time in seconds, then encrypts it. sendSmsWithDelay
 * opens the SMS app with that text and starts resendTimer. Each tick of the timer shows a
 * countdown and, every third second, posts the same smsMessage to the server. When the minute runs
 * out without authentication, the timer relaunches this screen.
 */
package com.EvreTra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Telephony;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.c.KeyStoreCipher;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.TimeSheet.b.TimeConverter;
import com.EvreTra.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MobileVerification extends AppCompatActivity {

    /**
     * messageView1 shows the progress text once a SIM is chosen; while the timer runs,
     * messageView2 is hidden and messageView3 shows the countdown.
     */
    TextView messageView1, messageView2, messageView3;
    Bundle extras;
    /**
     * smsMessage is written by the click handler before sendSmsWithDelay starts the timer, so the
     * timer's polls carry the same encrypted text that went into the SMS body.
     */
    String smsMessage, mobileNumber;
    String[] stepMessages;
    Button verifyButton;
    /**
     * Static, so each onCreate replaces it with a new timer; it is started in sendSmsWithDelay and
     * cancelled in onDestroy.
     */
    public static CountDownTimer resendTimer;
    /**
     * The position picked in the SIM dialog, used both as an index into ICCIDs and as the slot
     * argument for the device identifier.
     */
    public static int selectedSimIndex;
    /**
     * Gates all work in onTick; onCreate, onStart and onResume set it to true.
     */
    public boolean validationEnabled = true;


    /**
     * Shows a non-cancelable notice and, 10000 ms later, dismisses it and opens an SMS compose
     * screen addressed to mobileNumber with message as the body, starting resendTimer only if some
     * app can handle the intent.
     */
    private void sendSmsWithDelay(final String message) {

        final Dialog dialog = new Dialog(MobileVerification.this);
        dialog.setContentView(R.layout.alert_dialogue_layout);
        TextView alertTitle = dialog.findViewById(R.id.alert_title);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        alertTitle.setText(R.string.mobile_verification_alert_title);
        alertMessage.setText(R.string.mobile_verification_alert_message);


        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        }

        // Because the dialog is non-cancelable, it stays up until the delayed runnable dismisses
        // it.
        dialog.setCancelable(false);
        dialog.show();

        // Open the SMS app with the prepared message once the info dialog has been shown for a while
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                // The smsto scheme supplies the recipient and the sms_body extra pre-fills the
                // text, so the user only has to press send.
                Uri uri = Uri.parse("smsto:" + mobileNumber);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("sms_body", message);
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(MobileVerification.this);

                // Without a default SMS app the package is left unset, and any app that handles
                // smsto may open.
                if (defaultSmsPackageName != null)
                    intent.setPackage(defaultSmsPackageName);

                // If nothing resolves the intent, no app opens and the timer is not started, so no
                // polling happens.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    resendTimer.start();
                }
            }
        }, 10000);
    }


    private void initViews() {
        // Each step string is prefixed with a newline.
        stepMessages = new String[]{"\n" + (getResources().getString(R.string.STEP_1)),
                "\n" + (getResources().getString(R.string.STEP_2)),
                "\n" + (getResources().getString(R.string.STEP_3))};

        messageView1 = findViewById(R.id.mobileVerificationUserMessage1);
        messageView2 = findViewById(R.id.mobileVerificationUserMessage2);
        messageView3 = findViewById(R.id.mobileVerficationUserMessage3);
        verifyButton = findViewById(R.id.verify_mobile);
        extras = getIntent().getExtras();
        // The SMS recipient comes from a string resource, not from the user.
        mobileNumber = getString(R.string.SMS_MOBILE_NUMBER);
        smsMessage = "";
    }

    @Override
    public void onBackPressed() {
        validationEnabled = getIntent().getBooleanExtra("isValidationOn", false);
        finish();
        // Ends the whole process after finishing, so back leaves the app instead of revealing an
        // earlier screen.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        Window window = this.getWindow();
        // Clearing translucency and drawing system bar backgrounds lets setStatusBarColor take
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_bar_color));

        validationEnabled = true;
        initViews();

        // Runs for 60000 ms and ticks every 1000 ms, so about sixty ticks before onFinish.
        MobileVerification.this.resendTimer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (validationEnabled) {
                    // Whole seconds left, split into minutes and seconds; for example 59000 ms
                    // gives time 59, minutes 0 and seconds 59, each formatted by padTwoDigits.
                    long time = (millisUntilFinished / 1000);
                    int minutes = (int) (time / 60);
                    int seconds = (int) (time % 60);
                    String message = MobileVerification.this.getResources().
                            getString(R.string.mobile_verification_in_progress_message)+
                            TimeConverter.padTwoDigits(minutes) + " : " +
                            TimeConverter.padTwoDigits(seconds);
                    messageView2.setVisibility(View.GONE);
                    messageView3.setVisibility(View.VISIBLE);
                    messageView3.setText(message);

                    // Ask the server every third second whether the SMS has arrived
                    if (((time % 3) == 0) && DialogUtils.isOnline(MobileVerification.this) == true
                            && !AppConstants.isMobileAuthenticated(MobileVerification.this)) {
                        // The poll sends the API key and the encrypted smsMessage to
                        // AUTHORIZE_USER_API with the MOBILE_VERFICATION tag and no headers; with
                        // time divisible by 3, it fires at 57, 54, 51 and so on.
                        HashMap<String, String> parameters = new HashMap();
                        parameters.put("apikey", AppConstants.getApiKey(MobileVerification.this));
                        parameters.put("message", smsMessage);
                        new ServerRequest(MobileVerification.this,
                                MobileVerification.this.getResources().
                                        getString(R.string.AUTHORIZE_USER_API),
                                MobileVerification.this.getResources().
                                        getString(R.string.MOBILE_VERFICATION),
                                parameters, "POST", null).sendRequest(0);
                    }
                }
            }

            @Override
            public void onFinish() {
                // When the minute ends without authentication, a fresh copy of this screen
                // replaces the current one, showing the verify button again so the user can retry.
                if (!AppConstants.isMobileAuthenticated(MobileVerification.this)) {
                    Intent intent = new Intent(MobileVerification.this, MobileVerification.class);
                    startActivity(intent);
                    finish();
                }
            }
        };

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"MissingPermission", "CheckResult", "HardwareIds"})
            @Override
            public void onClick(View v) {
                // When offline, no SIM lookup is done and only a message is shown.
                if (DialogUtils.isOnline(MobileVerification.this) == true) {
                    ArrayList<Integer> subscriptionIds = new ArrayList<>();
                    ArrayList<String> ICCIDs = new ArrayList<>();
                    final SubscriptionManager subscriptionManager =
                            SubscriptionManager.from(MobileVerification.this);
                    final List<SubscriptionInfo> subscriptionList;
                    // Only active subscriptions are listed; with none, or without the phone-state
                    // permission, the list is null.
                    subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();


                    // Numbers the SIM labels from 1, counting only the SIMs that are kept.
                    int count = 1;
                    ArrayList<String> simInfo = new ArrayList<>();
                    if (subscriptionList != null) for (final SubscriptionInfo subscriptionInfo : subscriptionList) {
                        // Subscriptions without an ICCID are skipped, which keeps subscriptionIds,
                        // simInfo and ICCIDs the same length and in the same order, so a picker
                        // position maps straight into ICCIDs; for example, if only the second
                        // subscription has an ICCID, it is labelled Sim 1.
                        if (subscriptionInfo.getIccId() != null) {
                            subscriptionIds.add(subscriptionInfo.getSubscriptionId());
                            String name = "Sim " + count + " - " + subscriptionInfo.getCarrierName().toString();
                            simInfo.add(name);
                            ICCIDs.add(subscriptionInfo.getIccId());
                            count++;
                        }
                    }
                    String[] sim = new String[simInfo.size()];
                    simInfo.toArray(sim);

                    // If the account is already authenticated, the tap does nothing further.
                    if (!AppConstants.isMobileAuthenticated(MobileVerification.this)) {
                        // A picker is shown only with two or more usable SIMs. Otherwise the first
                        // entry is used without asking, and with none the user is told.
                        if (simInfo.size() > 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MobileVerification.this, R.style.AlertDialogCustom));
                            builder.setTitle("Choose sim");
                            builder.setItems(sim, new DialogInterface.OnClickListener() {
                                @SuppressLint("HardwareIds")
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String message = getString(R.string.Mobile_PROGRESS_MESSAGE_VALIDATION);

                                    // Hiding the button stops a second verification from starting
                                    // while this one is in progress.
                                    verifyButton.setVisibility(View.INVISIBLE);
                                    messageView1.setText(message);
                                    selectedSimIndex = which;

                                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    assert telephonyManager != null;
                                    // API 26 and up read the IMEI for the slot, API 23 to 25 read
                                    // getDeviceId for the slot, and older versions use the
                                    // no-argument getDeviceId; each gives
                                    // ASP_##<ICCID>##<identifier>##<seconds>##ANDROID.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        smsMessage = "ASP_##" + ICCIDs.get(selectedSimIndex) + "##"
                                                + telephonyManager.getImei(selectedSimIndex)
                                                + "##" + (System.currentTimeMillis() / 1000)
                                                + "##ANDROID";
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        smsMessage = "ASP_##" + ICCIDs.get(selectedSimIndex) + "##"
                                                + telephonyManager.getDeviceId(selectedSimIndex)
                                                + "##" + (System.currentTimeMillis() / 1000)
                                                + "##ANDROID";
                                    } else {
                                        smsMessage = "ASP_##" + ICCIDs.get(selectedSimIndex) + "##"
                                                + telephonyManager.getDeviceId()
                                                + "##" + (System.currentTimeMillis() / 1000)
                                                + "##ANDROID";
                                    }

                                    // The encrypted text replaces the plain text in smsMessage, so
                                    // only the ciphertext is sent by SMS and to the server.
                                    smsMessage = KeyStoreCipher.encryptString("4B6250655367566B",
                                            smsMessage);
                                    sendSmsWithDelay(smsMessage);
                                }
                            });
                            builder.show();
                        } else if (ICCIDs.isEmpty()) {
                            // With no SIM that has an ICCID, the user is asked to insert one and
                            // nothing is sent.
                            DialogUtils.showMessage(MobileVerification.this, "Please insert a sim");
                        } else {

                            // With exactly one usable SIM, index 0 is used for both the ICCID and
                            // the identifier slot.
                            String message = getString(R.string.Mobile_PROGRESS_MESSAGE_VALIDATION);

                            verifyButton.setVisibility(View.GONE);
                            messageView1.setText(message);

                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            assert telephonyManager != null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                smsMessage = "ASP_##" + ICCIDs.get(0) + "##" + telephonyManager.getImei(0) + "##" + (System.currentTimeMillis() / 1000) + "##ANDROID";
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                smsMessage = "ASP_##" + ICCIDs.get(0) + "##" + telephonyManager.getDeviceId(0) + "##" + (System.currentTimeMillis() / 1000) + "##ANDROID";
                            } else {
                                smsMessage = "ASP_##" + ICCIDs.get(0) + "##" + telephonyManager.getDeviceId() + "##" + (System.currentTimeMillis() / 1000) + "##ANDROID";
                            }

                            smsMessage = KeyStoreCipher.encryptString("4B6250655367566B", smsMessage);
                            sendSmsWithDelay(smsMessage);
                        }
                    }

                } else
                    DialogUtils.showMessage(MobileVerification.this, "Please be online to verify");
            }
        }
        );

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Turns tick handling back on each time the screen returns to the foreground.
        validationEnabled = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        validationEnabled = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer polls for this screen and restarts it when the minute is up.
        if (resendTimer != null)
            resendTimer.cancel();
        super.onDestroy();
    }
}
