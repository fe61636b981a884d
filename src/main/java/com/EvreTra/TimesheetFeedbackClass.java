/*
 * Collects free-text feedback and POSTs it with the user name to the feedback API, using the
 * stored write token as a bearer header. Sending needs the device to be online and more than three
 * characters of text, and the request itself goes out only when both LDAP and mobile
 * authentication are recorded. After a send attempt a thank-you message shows and the screen
 * closes itself 2.5 seconds later. Cancel and back just close it, and onResume closes it whenever
 * AppConstants.isEnabled is false.
 */
package com.EvreTra;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.utils.DialogUtils;

import java.util.HashMap;

public class TimesheetFeedbackClass extends AppCompatActivity {

    Button backButton;
    Button sendFeedbackButton;
    Button cancelFeedbackButton;
    EditText feedbackMessage;

    // Methods of the Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesheet_feedback);

        sendFeedbackButton = findViewById(R.id.send_feedback);
        backButton = findViewById(R.id.back_button);
        feedbackMessage = findViewById(R.id.feedback_message);
        cancelFeedbackButton = findViewById(R.id.cancel_feedback);

        cancelFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (DialogUtils.isOnline(TimesheetFeedbackClass.this)) {

                    // The length must be above 3, so "ok!" with 3 characters does nothing and
                    // shows no message; only being offline produces a message.
                    if (feedbackMessage != null && feedbackMessage.getText().length() > 3) {
                        String feedbackURL = getString(R.string.FEEDBACK_API);

                        HashMap<String, String> headerParamsFeedbackRequest = new HashMap<>();

                        headerParamsFeedbackRequest.put("Authorization", "Bearer " + AppConstants.getWriteToken(TimesheetFeedbackClass.this));
                        headerParamsFeedbackRequest.put("scope", "write");


                        HashMap<String, String> feedbackParamsFeedbackApi = new HashMap<>();

                        feedbackParamsFeedbackApi.put("username", AppConstants.getUserName(TimesheetFeedbackClass.this));
                        feedbackParamsFeedbackApi.put("comments", feedbackMessage.getText().toString());

                        // The request is built before the authentication checks below, so it
                        // exists even when they keep it from being sent.
                        ServerRequest server = new ServerRequest(TimesheetFeedbackClass.this, feedbackURL, "feedback",
                                feedbackParamsFeedbackApi, "POST", headerParamsFeedbackRequest);

                        // Send only when the user is authenticated and the mobile is verified
                        if (AppConstants.isLdapAuthenticated(TimesheetFeedbackClass.this)) {
                            if (AppConstants.isMobileAuthenticated(TimesheetFeedbackClass.this)) {
                                // Clearing the field does not change the request, because its text
                                // was already copied into the parameters map.
                                feedbackMessage.getText().clear();
                                server.sendRequest(0);
                            }
                        }

                        // The thanks and the delayed close happen whether or not the checks above
                        // let the request go out.
                        DialogUtils.showMessage(TimesheetFeedbackClass.this, "Thanks for your valuable inputs");

                        // Closing waits 2500 ms so the message can be read first.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2500);
                    }
                } else {
                    DialogUtils.showMessage(TimesheetFeedbackClass.this, "Your feedback is very important to us. Please go ONLINE to submit feedback");
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        // Each lifecycle change is reported to DialogUtils: the pause with this activity, the
        // resume without one.
        DialogUtils.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DialogUtils.onActivityResumed();

        // When the app is disabled this screen closes as soon as it comes to the front.
        if (!AppConstants.isEnabled) {
            finish();
        }
        super.onResume();
    }
}
