/*
 * Collects a username and password and posts them, with the stored API token and phone number, to
 * the LDAP endpoint through ServerRequest while a gif replaces the form. The form is only built
 * when the mobile number is already authenticated; otherwise the screen opens MobileVerification
 * and finishes. Each submit starts a 20 second CountDownTimer that keeps re-running AppInitializer
 * and then restores the form with a failure message. The static isInForeground flag, set by
 * onCreate, onResume, onPause, onStop and back, decides whether that timer may still touch the
 * screen.
 */
package com.EvreTra;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.TimeSheet.sync.AppInitializer;
import com.EvreTra.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class LdapAuthentication extends AppCompatActivity {
  EditText usernameField;
  EditText passwordField;
  Button authenticateButton;
  /**
   * Created only in the authenticated branch of onCreate and reused on each submit; every key is
   * overwritten each time.
   */
  Map<String, String> params;
  /**
   * Tracks whether the password is masked; starts true and flips with each tap on the eye icon.
   */
  boolean isPasswordHidden = true;
  /**
   * Static, so it is shared by every instance of this screen and read by timers that outlive the
   * click that started them.
   */
  public static boolean isInForeground;
  ImageView showPasswordIcon;

  /**
   * Overrides the OS back button: returns to the login screen during forgot pin,
   * otherwise exits the app
   */
  @Override
  public void onBackPressed() {
    isInForeground = false;

    // Both are true when forgot pin was tapped on LoginActivity's pin screen, which is only wired
    // once LDAP is authenticated, so back returns there; in any other state back finishes and
    // System.exit(0) ends the process.
    if (AppConstants.isForgotPinClicked(this)
        && AppConstants.isLdapAuthenticated(this)) {
      DialogUtils.openActivity(this, LoginActivity.class); // on Back btn click during forgot pin

      finish();
    } else {
      finish();
      System.exit(0);
    }
  }

  /**
   * onCreate method which has Authentication Design
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_ldap_authentication);

    /**
     * Statusbar color change
     */

    Window window = this.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_bar_color));

    DialogUtils.hideKeyboard(this); // hiding the soft keyboard before activity loads

    isInForeground = true;

    if (AppConstants.isMobileAuthenticated(this)) {
      params = new HashMap<>();
      usernameField = findViewById(R.id.userAuthenticationUserName);
      passwordField = findViewById(R.id.userAuthenticationPassword);
      authenticateButton = findViewById(R.id.authenticate_user);
      showPasswordIcon = findViewById(R.id.showPassword);

      // Starts disabled; the text watcher below enables it once the password has 4 characters.
      authenticateButton.setEnabled(false);

      // A stored username is filled in and locked, so only the password can be typed; with none
      // stored the user types both.
      if (!AppConstants.getUserName(LdapAuthentication.this).isEmpty()) {
        usernameField.setText(AppConstants.getUserName(LdapAuthentication.this));
        usernameField.setEnabled(false);
      }

      /**
       * Loading shows/hide password toggle drawable button
       */

      showPasswordIcon.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {

          if (isPasswordHidden) {
            // TYPE_CLASS_TEXT alone shows the password as plain text.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            showPasswordIcon.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_eye)); // showing the eye hide password icon
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passwordField.setSelection(passwordField.getText().length());
            isPasswordHidden = false;
          } else {
            // Adding TYPE_TEXT_VARIATION_PASSWORD masks the text again.
            passwordField.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            showPasswordIcon.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_eye_unclicked));
            passwordField.setSelection(passwordField.getText().length());
            isPasswordHidden = true;
          }
        }
      });

      /**
       * Password length validation
       * If password is less than 4 chars then disabled authentication btn else enabled btn
       */

      passwordField.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Example: three characters keep the button disabled with the disabled background, the
          // fourth enables it, and deleting back below 4 disables it again.
          if (passwordField.getText().toString().length() < 4) {
            authenticateButton.setEnabled(false);
            authenticateButton.setBackground(getDrawable(R.drawable.buttons_corner_disabled));
          } else {
            authenticateButton.setEnabled(true);
            authenticateButton.setBackground(getDrawable(R.drawable.buttons_corner));
          }
        }

        @Override public void afterTextChanged(Editable s) {
        }
      });

      /**
       * On authentication btn click
       */

      authenticateButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The gif view takes the place of the form while the request runs.
          GifImageView imageView = GifViewFinder.findGifImageView(LdapAuthentication.this);

          findViewById(R.id.ldap_scrollView).setVisibility(View.INVISIBLE);
          authenticateButton.setVisibility(View.INVISIBLE);
          assert imageView != null;
          imageView.setVisibility(View.VISIBLE);

          // Read once so the same value goes into params and into the stored password.
          final String password = passwordField.getText().toString();

          /**
           * Checking whether internet is available or not
           */

          if (DialogUtils.isOnline(LdapAuthentication.this)) {

            params.put("username", usernameField.getText().toString());
            params.put("password", password);
            params.put("apikey", AppConstants.getBackupToken(LdapAuthentication.this));
            params.put("phone_number", AppConstants.getPhoneNumber(LdapAuthentication.this));

            // Store global password
            AppConstants.savePassword(LdapAuthentication.this, password);

            // Endpoint and class name come from string resources; the method is POST and the last
            // argument is null.
            ServerRequest operation = new ServerRequest(LdapAuthentication.this,
                getResources().getString(R.string.LDAP_API),
                getResources().getString(R.string.LDAP_CLASS), params, "POST", null);

            /**
             * Trying to make server connection
             */

            if (AppInitializer.initialize(LdapAuthentication.this)) {
              operation.sendRequest(0);
            }

            /**
             * If connection is failed in between 20 seconds
             */

            new CountDownTimer(20000, 10000) {
              @Override public void onTick(long millisUntilFinished) {
                if (isInForeground && DialogUtils.isOnline(
                    LdapAuthentication.this)) { // only while the screen is in the foreground
                  AppInitializer.initialize(LdapAuthentication.this);
                }
              }

              @Override public void onFinish() {
                // Nothing in this class cancels the timer; once the screen has been paused or
                // stopped, for example by another activity opening over it, isInForeground is
                // false and onFinish leaves the screen as it is.
                if (isInForeground) {

                  findViewById(R.id.ldap_scrollView).setVisibility(View.VISIBLE);
                  authenticateButton.setVisibility(View.VISIBLE);
                  assert imageView != null;
                  imageView.setVisibility(View.INVISIBLE);

                  DialogUtils.showMessage(LdapAuthentication.this,
                      "Authentication failed, please try again!");
                }
              }
            }.start();
          } else {
            // Offline, the request is never built and the form comes straight back; here the gif
            // is GONE, while the timer path sets it INVISIBLE.
            imageView.setVisibility(View.GONE);
            findViewById(R.id.ldap_scrollView).setVisibility(View.VISIBLE);
            authenticateButton.setVisibility(View.VISIBLE);
            DialogUtils.showMessage(LdapAuthentication.this, "Please be online to proceed !");
          }
        }
      });

      /**
       * Password field on focus change listener,
       * hides the user message layout whenever the focus changes
       */

      passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        // Runs on every focus change, gained or lost, and hides the message layout each time.
        @Override public void onFocusChange(View v, boolean hasFocus) {
          findViewById(R.id.userAuthenticationUserMessageLayout).setVisibility(View.GONE);
        }
      });
    } else {
      // Without mobile authentication no views or params are set up; the screen hands over to
      // MobileVerification and finishes.
      DialogUtils.openActivity(this, MobileVerification.class);
      finish();
    }
  }

  @Override
  protected void onStop() {
    // Cleared in both onStop and onPause, and set true again only by onCreate and onResume.
    isInForeground = false;
    super.onStop();
  }

  @Override
  protected void onPause() {
    isInForeground = false;
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Set back to true when the screen returns, so a running timer can again restore the form and
    // show its message.
    isInForeground = true;
    super.onResume();
  }
}
