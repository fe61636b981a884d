/*
 * Shows the launch screen, fades in the logo and text, and makes sure the internet, network-state
 * and phone-state permissions are granted before moving on. onCreate starts the animation and then
 * calls showPermissionDialog. That method either asks for the missing permissions through a
 * non-cancelable dialog or, when all are held, goes straight to the next step. After a grant,
 * onRequestPermissionsResult runs the same next step: an account-change request when a PIN is set,
 * the device is online and the saved account differs from the current one, then a 3.5-second delay
 * before routing to the first unfinished setup screen or to login.
 */
package com.EvreTra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.account.AccountChangeRequest;
import com.EvreTra.utils.DialogUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request and checked in onRequestPermissionsResult, so
     * results of other requests are not handled there.
     */
    private final int permissionRequestCode = 0;

    /**
     * Builds the explanation dialog every time but shows it only when a permission is missing;
     * with all three already granted it skips the dialog and runs the account check and the
     * delayed routing directly.
     */
    private void showPermissionDialog() {
        final Dialog dialog = new Dialog(SplashActivity.this);
        dialog.setContentView(R.layout.confirm_dialog_with_single_button);

        // Set the width of dialog matching device width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        @SuppressLint("CutPasteId") Button ok_button = dialog.findViewById(R.id.information_ok_button);

        //Get the Main Message TextView
        TextView mainMessageView = dialog.findViewById(R.id.mainMessageOfDialog);

        //get the Sub Message TextView
        TextView subMessageView = dialog.findViewById(R.id.subMessageOfDialog);
        subMessageView.setGravity(Gravity.LEFT);

        String buttontxt = "OK";
        ok_button.setText(buttontxt);
        mainMessageView.setText("Permission  request");


        // Html.fromHtml turns the bold heading and the two line breaks into styled text for the
        // sub message.
        Spanned formattedMessage = Html.fromHtml("<b>1. Make and manage phone calls<br/><br/></b> EvreTra requires permission to read the network status of the phone including the phone number of the device, current cellular network information for verification.");
        subMessageView.setText(formattedMessage);

        if (!hasPermissions()) {

            ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    requestPermissions();
                }
            });
            // Not cancelable, so back or an outside tap cannot close it; the OK button is the only
            // way out, and it always leads to the system permission request.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            // The account check runs only for users who finished PIN setup and only while online;
            // a saved account that differs from the current one sends an AccountChangeRequest
            // before routing starts.
            if (AppConstants.isPinSet(SplashActivity.this)) {
                if (DialogUtils.isOnline(SplashActivity.this)) {
                    if (!AppConstants.getSavedAccount(SplashActivity.this).equals(DialogUtils.getCurrentAccount()))
                    {
                        AccountChangeRequest accountChangeRequest = new AccountChangeRequest(SplashActivity.this);
                        accountChangeRequest.send();
                    }
                }
            }
            // Routing waits 3500 ms on a Handler of the main thread, which leaves the fade-in on
            // screen before the next activity opens.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Class targetClass;

                    Activity targetActivity;

                    // Picks the first unfinished step in order: mobile verification, then LDAP
                    // authentication, then PIN setup, and login only when all three are done. For
                    // example, a verified mobile and LDAP with no PIN lead to SetupPrivatePin. The
                    // same chain is repeated in onRequestPermissionsResult, so a change here must
                    // be made there too.
                    if (AppConstants.isMobileAuthenticated(SplashActivity.this)) {

                        if (AppConstants.isLdapAuthenticated(SplashActivity.this)) {
                            if (AppConstants.isPinSet(SplashActivity.this)) {
                                targetClass = LoginActivity.class;
                                targetActivity = SplashActivity.this;

                            } else {

                                targetClass = SetupPrivatePin.class;
                                targetActivity = SplashActivity.this;
                            }
                        } else {
                            targetClass = LdapAuthentication.class;
                            targetActivity = SplashActivity.this;

                        }

                    } else {
                        //redirect to Mobile Verification
                        targetClass = MobileVerification.class;
                        targetActivity = SplashActivity.this;
                    }
                    DialogUtils.openActivity(targetActivity, targetClass);   // navigate to next Activity
                }
            }, 3500);
        }
    }

    /**
     * One Animation instance drives all three views; clearing each view first restarts the fade
     * from the beginning if an animation was already attached.
     */
    private void startLogoAnimation() {
        Animation animFadein = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        animFadein.reset();
        ImageView imglogo = findViewById(R.id.splashAspireLogo);
        TextView splashAppName = findViewById(R.id.splashAppName);
        TextView splashAppTeam = findViewById(R.id.splashAppTeam);

        imglogo.clearAnimation();
        imglogo.startAnimation(animFadein);

        splashAppName.clearAnimation();
        splashAppName.startAnimation(animFadein);

        splashAppTeam.clearAnimation();
        splashAppTeam.startAnimation(animFadein);
    }

    /**
     * Runtime requests exist only from API 23 on, and older versions grant permissions at install
     * time, so nothing is asked there. The order of the three names fixes the order of
     * grantResults, which onRequestPermissionsResult reads by index 0, 1 and 2, so reordering them
     * breaks that mapping.
     */
    private void requestPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_PHONE_STATE
            }, permissionRequestCode);
        }
    }

    /**
     * True only when all three permissions, checked against the application context, are granted;
     * a single missing one makes it false.
     */
    public boolean hasPermissions() {
        int internetResult = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.INTERNET);
        int networkStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_NETWORK_STATE);
        int phoneStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);

        return (internetResult == PackageManager.PERMISSION_GRANTED && networkStateResult == PackageManager.PERMISSION_GRANTED && phoneStateResult == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set View to Activity
        setContentView(R.layout.activity_splash);
        Fabric.with(this, new Crashlytics());

        // Change status bar color
        Window window = this.getWindow();

        // setStatusBarColor takes effect only when the window draws the system bar backgrounds and
        // the translucent status flag is cleared, hence the two flag changes before it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_bar_color));

        // Setting the flags to 0 clears any system UI flags on the decor view, such as a light
        // status bar, so the status bar returns to its default look.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Reset the system UI visibility flags
            this.getWindow().getDecorView().setSystemUiVisibility(0);
        }
        // The animation starts before the permission dialog, so the logo fades in behind it and
        // during the delay before routing.
        startLogoAnimation();

        showPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the request sent by requestPermissions is handled; any other code goes straight on
        // to the super call.
        if (requestCode == permissionRequestCode) {
            // Indices 0, 1 and 2 follow the order used in requestPermissions: internet, network
            // state, phone state.
            boolean isPermisionGranted_internet =
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean isPermisionGranted_accessNetworkState =
                    grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean isPermisionGranted_phoneState =
                    grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED;

            // An empty grantResults array means the request ended without an answer, which leads
            // to the message in the final else.
            if (grantResults.length > 0) {

                if (isPermisionGranted_internet && isPermisionGranted_accessNetworkState && isPermisionGranted_phoneState) {
                    // hasPermissions checks the live state once more before continuing; the steps
                    // inside copy the else branch of showPermissionDialog.
                    if (hasPermissions()) {
                        if (AppConstants.isPinSet(SplashActivity.this)) {
                            if (DialogUtils.isOnline(SplashActivity.this)) {
                                if (!AppConstants.getSavedAccount(SplashActivity.this).equals(DialogUtils.getCurrentAccount()))
                                {
                                    AccountChangeRequest accountChangeRequest = new AccountChangeRequest(SplashActivity.this);
                                    accountChangeRequest.send();
                                }
                            }
                        }
                        // Same 3500 ms delay and same routing chain as in showPermissionDialog.
                        new Handler().postDelayed(new Runnable() {

                            /*
                             * Showing splash screen with a timer.
                             */
                            @Override
                            public void run() {
                                Class targetClass;
                                Activity targetActrivity;

                                if (AppConstants.isMobileAuthenticated(SplashActivity.this)) {

                                    if (AppConstants.isLdapAuthenticated(SplashActivity.this)) {
                                        if (AppConstants.isPinSet(SplashActivity.this)) {

                                            //redirect to login if private pin is set
                                            targetClass = LoginActivity.class;
                                            targetActrivity = SplashActivity.this;

                                        } else {
                                            //redirect to private pin if not setup
                                            targetClass = SetupPrivatePin.class;
                                            targetActrivity = SplashActivity.this;

                                        }
                                    } else {
                                        //redirect to ldap Auth if not authenticated
                                        targetClass = LdapAuthentication.class;
                                        targetActrivity = SplashActivity.this;

                                    }


                                } else {
                                    //redirect to Mobile Verification
                                    targetClass = MobileVerification.class;
                                    targetActrivity = SplashActivity.this;
                                }


                                DialogUtils.openActivity(targetActrivity, targetClass);   // navigate to next Activity
                            }
                        }, 3500);
                    }

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    // A denied permission asks again, so the user cannot pass the splash screen
                    // without granting all three.
                    requestPermissions();
                } else {
                    // Denied for good: the system would answer a new request at once, denied again.
                    DialogUtils.showMessage(SplashActivity.this, getResources().getString(R.string.MESSAGE_VERIFICATION_RESPONSE));
                }
            } else {
                // Shows the same message as a permanent denial when no answer came back at all.
                DialogUtils.showMessage(SplashActivity.this, getResources().getString(R.string.MESSAGE_VERIFICATION_RESPONSE));
            }


        }

        // Passes the result on to the base class after this activity has handled it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    @Override
    protected void onStart() {
        super.onStart();
    }
}
