/*
 * Robolectric tests for two screens reached from the week view. The first test chooses a default
 * project and workplace in settings and expects a new entry to open pre-filled with them. The
 * second test expects the feedback screen to send only when the device is online and the message
 * is longer than three characters. The week screen, its view and the pickers come from
 * TimesheetHarness. Feedback the server received is read by reflection from the running server
 * object.
 */
package com.EvreTra;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import timesheetserver.TimesheetServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAndFeedbackTest extends TimesheetHarness {

    @Test
    public void defaultProjectAndWorkplaceChosenInSettingsFillANewEntry() {
        openWeek();
        view.findViewById(R.id.timesheet_settings_menu).performClick();
        // The week is paused before the next screen is built, as Android would do when the tap
        // opens it.
        week.pause();
        ActivityController<TimesheetSettings> settings = Robolectric.buildActivity(TimesheetSettings.class, nextStartedActivity()).setup();
        TextView project = settings.get().findViewById(R.id.selected_default_project);
        TextView workplace = settings.get().findViewById(R.id.selected_default_workplace);
        // Neither default is set until one is chosen.
        assertEquals("Not set", project.getText().toString());
        assertEquals("Not set", workplace.getText().toString());

        settings.get().findViewById(R.id.default_project).performClick();
        choose("Field Service App");
        settings.get().findViewById(R.id.default_workplace).performClick();
        choose("Client site");
        assertEquals("Field Service App", project.getText().toString());
        assertEquals("Client site", workplace.getText().toString());
        settings.get().findViewById(R.id.back_button).performClick();
        // Back only finishes the screen. The lifecycle calls after it follow Android's order when
        // returning: the leaving screen pauses, the week resumes, then the leaving screen stops
        // and is destroyed.
        assertTrue(settings.get().isFinishing());
        settings.pause();
        week.resume();
        settings.stop().destroy();

        view.findViewById(R.id.add_timesheet).performClick();
        openEntry(nextStartedActivity());
        assertEquals("Field Service App", ((TextView) field(R.id.projectInputEntryPage)).getText().toString());
        // With a default project, the project field is filled and locked.
        assertFalse(field(R.id.projectInputEntryPage).isEnabled());
        assertEquals("Client site", ((TextView) field(R.id.workplaceInputEntryPage)).getText().toString());
        // The task picker offers the single task expected under the chosen project.
        assertEquals(asList("#201 - Offline maps"), offered(R.id.taskInputEntryPage));
    }

    @Test
    public void feedbackGoesWithTheWriteTokenOnlyWhenOnlineAndLongerThanThreeCharacters() throws Exception {
        openWeek();
        view.findViewById(R.id.feedback_button).performClick();
        week.pause();
        TimesheetFeedbackClass feedback = Robolectric.buildActivity(TimesheetFeedbackClass.class, nextStartedActivity()).setup().get();
        EditText message = feedback.findViewById(R.id.feedback_message);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be put back after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        message.setText("The week view is clear");
        feedback.findViewById(R.id.send_feedback).performClick();
        // While disconnected, sending only shows this toast.
        assertEquals("Your feedback is very important to us. Please go ONLINE to submit feedback", lastToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        message.setText("Hi!");
        feedback.findViewById(R.id.send_feedback).performClick();
        // "Hi!" is 3 characters, so nothing is sent: the text stays and the screen does not
        // finish. "Nice" is 4 and goes through.
        assertEquals("Hi!", message.getText().toString());
        assertFalse(feedback.isFinishing());
        message.setText("Nice");
        feedback.findViewById(R.id.send_feedback).performClick();
        assertEquals("Thanks for your valuable inputs", lastToast());
        waitFor("feedback on the server", () -> feedbackOnServer().size() == 1);
        // The server stored one map holding the user name and the message, printed through
        // Map.toString.
        assertEquals("{username=ravi.kumar, comments=Nice}", feedbackOnServer().get(0).toString());
        // The screen must be finishing 2500 ms after the successful send.
        pass(2500);
        assertTrue(feedback.isFinishing());
    }

    /** What the server stand-in received on POST /api/v1/feedback; it takes only a token of scope write. */
    private static List<Object> feedbackOnServer() throws Exception {
        Field running = TimesheetServer.class.getDeclaredField("running");
        Field received = TimesheetServer.class.getDeclaredField("feedback");
        running.setAccessible(true);
        received.setAccessible(true);
        // running is static, hence get(null).
        Object server = running.get(null);
        // The copy is made under the server object's monitor, which excludes server code
        // synchronized on the same object while copying. Later changes to the server's list do not
        // reach the returned snapshot.
        synchronized (server) {
            return new ArrayList<>((List<?>) received.get(server));
        }
    }
}
