package com.EvreTra;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.TimeSheet.sync.InitialSetupWorker;
import com.EvreTra.utils.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;
import devicekeystore.DeviceKeyStore;
import timesheetserver.TimesheetServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the app before it starts: the key store, the SIM, an SMS app, WorkManager's
 * initializer, and the timesheet server (the stand-in, on this machine). Each test starts from a
 * fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    public static final String ICCID = "8991000000000000001";
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        TimesheetServer.start(8765);
        resetStatic(TimeSheetDatabaseHelper.class, "instance");
        AppConstants.isEnabled = true;
        AppConstants.setFailedPinAttempts(0);
        insertSim(ICCID);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.sms", "Compose"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("smsto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.sms", "Compose"), filter);
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
    }

    @After
    public void tearDownDevice() {
        TimesheetServer.stop();
    }

    /** WorkManager keeps its instance in statics that outlive the test; the next one initializes it again. */
    @After
    public void releaseWorkManager() throws Exception {
        resetStatic(WorkManagerImpl.class, "sDelegatedInstance");
        resetStatic(WorkManagerImpl.class, "sDefaultInstance");
    }

    /**
     * The state the sign-in screens leave behind for user: phone verified, LDAP passed, the PIN
     * registered with the server (through the app's own request), tokens issued, and the first
     * login's setup data fetched.
     */
    protected void signIn(String user, String phone, String pin) throws Exception {
        grantPermissions();
        AppConstants.saveUserName(app, user);
        AppConstants.savePhoneNumber(app, phone);
        AppConstants.saveSimSerial(ICCID, app);
        AppConstants.saveMobileAuthenticated(true, app);
        AppConstants.saveLdapAuthenticated(true, app);
        AppConstants.saveSetupPrivatePin(app, pin);
        HashMap<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", pin);
        params.put("phone_number", phone);
        new ServerRequest(app, app.getString(R.string.USER_REGISTER_API), app.getString(R.string.PIN_SETUP_CLASS),
                params, "POST", null).sendRequest(0);
        waitFor("tokens", () -> AppConstants.isPinSet(app)
                && AppConstants.getValidity(app).equals(DialogUtils.getValidityValue())
                && AppConstants.getWriteToken(app).matches("[^ ]+"));
        AppConstants.saveAppRunningFirstTime(true, app);
        new InitialSetupWorker(app).fetchInitialData();
        waitFor("setup data", () -> count("task_table", null) > 0 && count("project_table", null) > 0
                && count("swipedHours_table", null) > 0);
        while (nextStartedActivity() != null) ;
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
    }

    protected void insertSim(String iccid) {
        SubscriptionInfo sim = SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccid)
                .setSimSlotIndex(0).setCarrierName("Carrier").buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfoList(Collections.singletonList(sim));
    }

    /** Runs the main looper, letting Volley's threads answer, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // What the app's threads posted before the condition came true runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, as the time passing on the phone. */
    protected void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected int count(String table, String where, String... args) {
        Cursor cursor = TimeSheetDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select count(*) from " + table + (where == null ? "" : " where " + where), args);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        cursor.close();
        return rows;
    }

    /**
     * Saves an entry as the entry screen does while offline: no server id, not synced, on the day
     * daysAgo back. Returns its temp id.
     */
    protected int saveOffline(String project, int task, String workplace, String reason, int minutes,
                              String comments, int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        String date = String.valueOf(DateParser.parseDateToEpoch(DateFormatter.formatDate(day.getTime())));
        String[] values = {"timesheet_id", "0", "project_name", project, "ticket_id", String.valueOf(task),
                "workplace", workplace, "reason", reason, "seconds_worked", String.valueOf(minutes * 60),
                "comments", comments, "worker", AppConstants.getUserName(app), "worked_on", date,
                "time_enrolled", date, "modified_on", String.valueOf(System.currentTimeMillis() / 1000),
                "ticket_status", "0", "deleted_offline", "0", "submitted_offline", "0", "isSynced", "0"};
        HashMap<String, String> row = new HashMap<>();
        for (int i = 0; i < values.length; i += 2)
            row.put(values[i], values[i + 1]);
        return TimeSheetDatabaseHelper.getInstance(app).insertTimesheet(row);
    }

    /** Whether the server stand-in holds a timesheet of the user with these comments. */
    protected boolean onServer(String user, String comments) {
        return TimesheetServer.timesheetsJson(user).contains("\"comments\":\"" + comments + "\"");
    }

    private static void resetStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
