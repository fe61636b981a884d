/*
 * Shows the alert_message string from the launching intent and closes when OK is tapped.
 */
package com.EvreTra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PopUpActivity extends AppCompatActivity {

    TextView messageView;
    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up);

        messageView = findViewById(R.id.alert_message);
        okButton = findViewById(R.id.alert_ok_button);

        Bundle extras = getIntent().getExtras();
        // Without extras the layout's own text stays; a missing key passes null, which shows empty
        // text.
        if (extras != null)
            messageView.setText(extras.getString("alert_message"));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
