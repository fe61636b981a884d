/*
 * Lets a user who is LDAP-authenticated pick a four-digit pin by typing it twice, and registers it
 * with the server. When the confirm field is complete, matching four-digit pins schedule
 * registerUser one second later, as long as the device is online at that moment. registerUser
 * saves the pin locally, shows a loading GIF, posts the username, pin and phone number with the
 * API key header, and starts a ten-second timer that restores the form if the pin is still not
 * marked as set. Users who are not LDAP-authenticated are sent to LdapAuthentication and this
 * screen closes.
 */
package com.EvreTra;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.TimeSheet.sync.AppInitializer;
import com.EvreTra.utils.DialogUtils;
import com.poovam.pinedittextfield.CirclePinField;
import com.poovam.pinedittextfield.PinField;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class SetupPrivatePin extends AppCompatActivity {

    CirclePinField pinInput, pinConfirm;
    Map<String, String> requestBody, headers;
    GifImageView loadingGif;

    /**
     * Hides the form behind a loading GIF, stores the pin, and sends the registration request when
     * the user is LDAP-authenticated.
     */
    private void registerUser(final String pin) {

        new AppInitializer(SetupPrivatePin.this);
        loadingGif = GifViewFinder.findGifImageView(SetupPrivatePin.this);
        assert loadingGif != null;
        loadingGif.setVisibility(View.VISIBLE);
        DialogUtils.hideKeyboard(SetupPrivatePin.this);
        findViewById(R.id.setupPrivatePin_scrollView).setVisibility(View.INVISIBLE);
        // The pin is stored locally before the request is sent, whatever the server answers.
        AppConstants.saveSetupPrivatePin(SetupPrivatePin.this, pin);

        headers = new HashMap<>();

        headers.put("api-authenticate-key", AppConstants.getApiKey(SetupPrivatePin.this));


        requestBody = new HashMap<>();
        requestBody.put("username", AppConstants.getUserName(SetupPrivatePin.this));
        // The chosen pin is sent in the password field.
        requestBody.put("password", pin);
        requestBody.put("phone_number", AppConstants.getPhoneNumber(SetupPrivatePin.this));

        ServerRequest request = new ServerRequest(SetupPrivatePin.this,
                getResources().getString(R.string.USER_REGISTER_API),
                getResources().getString(R.string.PIN_SETUP_CLASS),
                requestBody, "POST", headers);

        // The request and its timeout are only started for LDAP-authenticated users.
        if (AppConstants.isLdapAuthenticated(SetupPrivatePin.this)) {
            request.sendRequest(0);

            // Restore the form if the pin was not confirmed by the server in time
            new CountDownTimer(10000, 5000) {
                // Only onFinish matters: 10000 ms after sending, the timer checks isPinSet; the
                // 5000 ms ticks do nothing.
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        // If the pin is still not set, an error is shown and the empty form
                        // returns so the user can enter a new pin.
                        if (!AppConstants.isPinSet(SetupPrivatePin.this)) {
                            DialogUtils.showMessage(SetupPrivatePin.this, "Could not " +
                                    "set pin, please try again later!");
                            loadingGif.setVisibility(View.GONE);
                            DialogUtils.hideKeyboard(SetupPrivatePin.this);
                            findViewById(R.id.setupPrivatePin_scrollView).
                                    setVisibility(View.VISIBLE);
                            pinInput.setText(null);
                            pinConfirm.setText(null);
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Exits the process after finishing, so back leaves the app.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_private_pin);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_bar_color));

        if (AppConstants.isLdapAuthenticated(this)) {
            pinInput = findViewById(R.id.pin_input);
            pinConfirm = findViewById(R.id.pin_confirm);

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open so the user can type the pin right away.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The instruction text is hidden once the first pin field gains focus.
                    if (hasFocus)
                        findViewById(R.id.setupPrivatePinUserMessageLayout)
                                .setVisibility(View.GONE);
                }
            });
            pinInput.setOnTextCompleteListener(new PinField.OnTextCompleteListener() {
                @Override
                public boolean onTextComplete(String s) {
                    // Completing the first pin moves the cursor straight to the confirm field.
                    pinConfirm.requestFocus();
                    return false;
                }
            });
            pinConfirm.setOnTextCompleteListener(new PinField.OnTextCompleteListener() {
                @Override
                public boolean onTextComplete(String s) {
                    DialogUtils.hideKeyboard(SetupPrivatePin.this);
                    // Both fields must hold exactly four characters; for example, 1234 and 1243
                    // fail the match below, which clears only the confirm field and keeps the
                    // first pin.
                    if ((Objects.requireNonNull(pinInput.getText()).length() == 4)
                            && (Objects.requireNonNull(pinConfirm.getText()).length() == 4)) {

                        if (!pinConfirm.getText().toString().equals(pinInput.getText().toString())) {
                            DialogUtils.showMessage(SetupPrivatePin.this, "Pin do not match");
                            pinConfirm.setText(null);
                            return false;
                        }

                        if ((Objects.requireNonNull(pinInput.getText()).length() == 4)
                                && (Objects.requireNonNull(pinConfirm.getText()).length() == 4)) {

                            if (pinConfirm.getText().toString().equals(pinInput.getText().toString())) {
                                // A match returns at the return below without showing the generic
                                // message, and the registration runs 1000 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Online status is checked when the delayed runnable runs,
                                        // not when the pin was completed; when offline, both
                                        // fields are cleared.
                                        if (DialogUtils.isOnline(SetupPrivatePin.this)) {
                                            registerUser(pinConfirm.getText().toString());
                                        } else {
                                            DialogUtils.showMessage(SetupPrivatePin.this, "Please be online and try again !");
                                            pinInput.setText(null);
                                            pinConfirm.setText(null);
                                        }
                                    }
                                }, 1000);
                            }
                            return false;
                        }
                    } else {
                        // If either field is shorter than four characters, both are cleared and
                        // the message below is shown; this is the only path that reaches that
                        // message.
                        pinInput.setText(null);
                        pinConfirm.setText(null);
                    }
                    DialogUtils.showMessage(SetupPrivatePin.this, "Please enter input pin and confirm pin");
                    return false;
                }
            });
        } else {
            // Without LDAP authentication the pin form is never set up; the login screen opens and
            // this one finishes.
            DialogUtils.openActivity(this, LdapAuthentication.class);
            finish();
        }
    }
}
