/*
 * Tests the app's background timesheet sync as the device drives it: the app's hourly JobService,
 * the alarm clock that wakes AlarmReceiver, and WorkManager's unique work run through
 * SystemJobService, each checked to send an offline entry, mark it synced with its server id and
 * pull the server's list. Helpers on top of AppHarness sign the user in, save an entry offline and
 * open LoginActivity, which schedules the background starts. The pending job is then found and its
 * service started by hand, as the system would start it. Other tests cover the 30-minute due rule,
 * token renewal by date, the order of submit and create requests, and the weekly-hours check,
 * whose weekday is forced by shifting the default time zone.
 */
package com.EvreTra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.PowerManager;

import com.EvreTra.AlarmManagerPackage.AlarmHelper;
import com.EvreTra.AlarmManagerPackage.AlarmReceiver;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.b.DateFormatter;
import com.EvreTra.TimeSheet.b.DateParser;
import com.EvreTra.TimeSheet.database.TimeSheetDatabaseHelper;
import com.EvreTra.TimeSheet.sync.TimesheetSyncClient;
import com.EvreTra.utils.DateUtils;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import timesheetserver.TimesheetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundSyncTest extends AppHarness {

    /**
     * User every test signs in as; the server's data gives this user two timesheets, which the
     * pull assertions count on.
     */
    static final String RAVI = "ravi.kumar";
    /**
     * Milliseconds, so intervals, latencies and trigger times compare directly with JobInfo and
     * alarm values.
     */
    static final long MINUTE = 60 * 1000L;

    @Before
    public void phoneInIndia() throws Exception {
        // One zone for every test, so formatted dates, the validity day and epoch days agree;
        // checkWeeklyHoursOn shifts it only for the length of one call.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // AlarmHelper keeps the first AlarmManager it was given for the life of the process.
        for (String name : new String[]{"alarmManager", "alarmIntent"}) {
            // Both statics are cleared, so the next scheduling call takes this test's
            // AlarmManager, whose shadow hourlyAlarm reads.
            Field field = AlarmHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void signInRavi() throws Exception {
        signIn(RAVI, "+919876500002", "2468");
    }

    /** Signs ravi in, saves an entry offline and opens the PIN screen, which schedules the three starts. */
    private int signInWithOfflineEntry(String comments) throws Exception {
        signInRavi();
        // A 90-minute entry dated three days back, with no server id and not synced.
        int tempId = saveOffline("Payroll Portal", 101, "Home", "Code review", 90, comments, 3);
        // Setting up the activity runs its lifecycle, and that schedules the job, the alarm and
        // the work.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Last sync an hour ago: 60 minutes is past the 30-minute mark, so a sync started now is
        // due.
        AppConstants.saveRecentSyncTime(app, new Date(System.currentTimeMillis() - 60 * MINUTE));
        return tempId;
    }

    private JobInfo scheduledJob(Class<?> service) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Scheduling can be posted to the main looper, and waitFor runs that looper, so the job
        // may appear only after a few rounds.
        waitFor("a job for " + service.getSimpleName(), () -> {
            for (JobInfo job : scheduler.getAllPendingJobs())
                if (job.getService().getClassName().equals(service.getName()))
                    return true;
            return false;
        });
        // Returns the first pending job whose service is the given class; null only if that job
        // leaves between the two scans.
        for (JobInfo job : scheduler.getAllPendingJobs())
            if (job.getService().getClassName().equals(service.getName()))
                return job;
        return null;
    }

    /** What the system does when a scheduled job is due: it starts the job's service with the job's parameters. */
    @SuppressWarnings("unchecked")
    private JobService startJob(JobInfo job) throws Exception {
        // The service is created through Robolectric so its lifecycle and shadow exist, and the
        // test can read isJobFinished later.
        JobService service = (JobService) Robolectric.buildService(
                (Class<? extends Service>) Class.forName(job.getService().getClassName())).create().get();
        // Carries the job's own id, extras, transient extras and clip data, so the service sees
        // the values it scheduled with.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null);
        // A true return means the work goes on after the call and the service must call
        // jobFinished itself.
        assertTrue(service.onStartJob(params));
        return service;
    }

    /** The next alarm: an alarm clock an hour on, which wakes AlarmReceiver. */
    private ScheduledAlarm hourlyAlarm(AlarmManager alarms) {
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Due one hour from now, with one minute of slack for the time spent since it was booked.
        assertEquals(System.currentTimeMillis() + 60 * MINUTE, alarm.getAlarmClockInfo().getTriggerTime(), MINUTE);
        // The PendingIntent's saved intent must target AlarmReceiver, so firing the alarm reaches
        // the sync code.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** Volley's network threads now running. */
    private static long dispatcherThreads() {
        // Counts Volley NetworkDispatcher threads across the whole JVM, so a drop back to an
        // earlier count shows a request queue has stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private void assertSynced(int tempId, String comments) throws Exception {
        // Three steps in order: the server holds the entry, the local row has its server id, and
        // the pull has run.
        waitFor("the offline entry on the server", () -> onServer(RAVI, comments));
        waitFor("the entry marked synced with its server id",
                () -> count("timesheet_table", "temp_id = ? and isSynced = 1 and id > 0", String.valueOf(tempId)) == 1);
        // Three synced rows: the server's two timesheets for this user plus the entry just sent.
        waitFor("the server's list pulled", () -> count("timesheet_table", "isSynced = 1") == 3);
    }

    @Test
    public void pullStoresTheServersTimesheetsAndKeepsUnsentChanges() throws Exception {
        signInRavi();
        TimesheetSyncClient client = new TimesheetSyncClient(app);
        client.syncTimesheets();
        waitFor("ravi's two timesheets", () -> count("timesheet_table", "worker = ? and isSynced = 1", RAVI) == 2);
        // Row with server id 2 came whole from the server: task 102, status 4, 10800 seconds, that
        // is 3 hours.
        assertEquals(1, count("timesheet_table", "id = 2 and ticket_id = 102 and ticket_status = 4 and seconds_worked = 10800"));
        // Taken before the second sync, so the wait below can tell when that round's threads are
        // gone.
        long threads = dispatcherThreads();

        // A local edit not yet sent: the next pull must leave it alone and add no second copy of
        // the row.
        TimeSheetDatabaseHelper.getInstance(app).getWritableDatabase()
                .execSQL("update timesheet_table set comments = 'edited offline', isSynced = 0 where id = 1");
        client.syncTimesheets();
        pass(1000);
        waitFor("the request's dispatcher threads stopped",
                () -> dispatcherThreads() <= threads);
        // Still two rows, so the pull matched the server's row 1 to the local one instead of
        // inserting it again.
        assertEquals(2, count("timesheet_table", null));
        assertEquals(1, count("timesheet_table", "id = 1 and comments = 'edited offline'"));
    }

    @Test
    public void hourlyJobSendsAnOfflineEntry() throws Exception {
        int tempId = signInWithOfflineEntry("sent by the job");
        String readToken = AppConstants.getReadToken(app);
        JobInfo job = scheduledJob(com.EvreTra.JobScheduler.JobService.class);
        // Id and a 60-minute period are what the app schedules for its own hourly job.
        assertEquals(121, job.getId());
        assertEquals(60 * MINUTE, job.getIntervalMillis());

        JobService service = startJob(job);

        waitFor("the job finished", () -> shadowOf(service).getIsJobFinished());
        // The job reports finished only after the round's pull is stored, so three synced rows are
        // already there.
        assertEquals("the sync round's pull was in when the job finished", 3, count("timesheet_table", "isSynced = 1"));
        assertSynced(tempId, "sent by the job");
        // Tokens issued at sign-in still carry today's validity, so the job does not renew them.
        assertEquals(readToken, AppConstants.getReadToken(app));
    }

    @Test
    public void aNewSubmittedEntryAfterOneTheServerHasIsSentWithoutItsId() throws Exception {
        signInRavi();
        // Both entries dated two days back; temp ids tell them apart in the update below.
        int known = saveOffline("Payroll Portal", 101, "Home", "Code review", 60, "known", 2);
        int fresh = saveOffline("Payroll Portal", 101, "Office", "Development", 60, "fresh", 2);
        // Both are marked submitted offline; the CASE gives known server id 1 and fresh id 0, as
        // if only known had reached the server.
        TimeSheetDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("update timesheet_table set submitted_offline = 1, "
                + "id = case temp_id when ? then 1 else 0 end where temp_id in (?, ?)", new Object[]{known, known, fresh});
        // A server that records what it is sent.
        TimesheetServer.stop();
        List<String> sent = new CopyOnWriteArrayList<>();
        // Binds the same loopback port 8765 the app's requests use, which is free once the usual
        // server has stopped.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/api/timesheets/", exchange -> {
            sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()));
            // Every request gets a 404 with no body (length -1); the round still goes on to its
            // pull, which the wait below looks for.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            new com.EvreTra.JobScheduler.JobService().syncNow(app);
            // The GET comes after the round's sends, so by then both POSTs are recorded.
            waitFor("the sync round's pull", () -> sent.stream().anyMatch(request -> request.startsWith("GET")));
        } finally {
            // Stopped in finally so the port is free even when the wait times out.
            server.stop(0);
        }
        // First the submit of the entry the server knows, naming its id 1; then the create of the
        // new one, with no id at all.
        assertTrue(sent.get(0), sent.get(0).startsWith("POST /api/timesheets/submit/ ") && sent.get(0).contains("timesheet_id=1"));
        assertTrue(sent.get(1), sent.get(1).startsWith("POST /api/timesheets/ ") && !sent.get(1).contains("timesheet_id"));
    }

    @Test
    public void hourlyAlarmRenewsStaleTokensAndSendsAnOfflineEntry() throws Exception {
        int tempId = signInWithOfflineEntry("sent by the alarm");
        // A validity day in the past makes the tokens stale, so the alarm's round must renew them
        // first.
        AppConstants.saveValidity(app, "01 January 2020");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = hourlyAlarm(alarms);

        shadowOf(alarms).fireAlarm(alarm);
        // Ten milliseconds on the looper lets the receiver run and take its wake lock.
        pass(10);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue("the device stays awake while the sync runs", wakeLock.isHeld());

        assertSynced(tempId, "sent by the alarm");
        waitFor("the wake lock released", () -> !wakeLock.isHeld());
        // Renewal stores today's date as the new validity.
        assertEquals(DateFormatter.formatDate(new Date()), AppConstants.getValidity(app));
        // A different ScheduledAlarm object shows the receiver booked the next hour again after
        // firing.
        assertTrue("the next alarm is booked", hourlyAlarm(alarms) != alarm);
    }

    @Test
    public void workManagerWorkRenewsTokensOn401AndSendsAnOfflineEntry() throws Exception {
        int tempId = signInWithOfflineEntry("sent by the work");
        // Replaces both tokens, so the work's first requests are refused and it must fetch new
        // ones before sending.
        AppConstants.saveReadToken(app, "revoked0000");
        AppConstants.saveWriteToken(app, "revoked0001");
        List<WorkInfo> work = WorkManager.getInstance().getWorkInfosForUniqueWork("EvreTraBackgroundSync").get();
        assertEquals(1, work.size());
        // WorkManager runs its work through SystemJobService; the job's extra carries the work
        // spec id, which ties the job to the unique work.
        JobInfo job = scheduledJob(androidx.work.impl.background.systemjob.SystemJobService.class);
        assertEquals(work.get(0).getId().toString(), job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
        // The work waits at least 60 minutes and needs any network connection.
        assertEquals(60 * MINUTE, job.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        startJob(job);

        assertSynced(tempId, "sent by the work");
        // The read token no longer has the replaced value, so new tokens were fetched.
        assertFalse(AppConstants.getReadToken(app).startsWith("revoked"));
        waitFor("the work succeeded", () -> WorkManager.getInstance().getWorkInfosForUniqueWork("EvreTraBackgroundSync")
                .get().get(0).getState() == WorkInfo.State.SUCCEEDED);
    }

    @Test
    public void syncWaitsForItsDueTimeAndAFullSignIn() throws Exception {
        int tempId = signInWithOfflineEntry("not yet");
        JobInfo job = scheduledJob(com.EvreTra.JobScheduler.JobService.class);
        // 29 minutes since the last sync is under the 30-minute mark, so this run must not sync.
        AppConstants.saveRecentSyncTime(app, new Date(System.currentTimeMillis() - 29 * MINUTE));
        String last = AppConstants.getRecentSyncTime(app);
        JobService notDue = startJob(job);
        waitFor("the job finished", () -> shadowOf(notDue).getIsJobFinished());
        // Unchanged last-sync time shows the run did not start a round at all.
        assertEquals(last, AppConstants.getRecentSyncTime(app));

        // 31 minutes makes the sync due, but an unset PIN means sign-in is not complete.
        AppConstants.saveRecentSyncTime(app, new Date(System.currentTimeMillis() - 31 * MINUTE));
        AppConstants.savePinSet(false, app);
        JobService noPin = startJob(job);
        waitFor("the job finished", () -> shadowOf(noPin).getIsJobFinished());
        // Even without a sync, the run stored now as the last sync time, so a new check at once
        // says not due.
        assertFalse("the attempt counts as the last sync", DateUtils.isSyncDue(app, new Date()));
        pass(1000);
        assertFalse(onServer(RAVI, "not yet"));
        // The entry stays unsent and unsynced after the refused run.
        assertEquals(1, count("timesheet_table", "temp_id = ? and isSynced = 0", String.valueOf(tempId)));
    }

    @Test
    public void syncIsDueThirtyMinutesAfterTheLastOneAcrossMidnight() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 23:45 plus 30 minutes is 00:15 on the next day.
        AppConstants.saveRecentSyncTime(app, time.parse("2024-05-06 23:45:00"));
        // One second short of 00:15, so not yet due.
        assertFalse(DateUtils.isSyncDue(app, time.parse("2024-05-07 00:14:59")));
        assertTrue(DateUtils.isSyncDue(app, time.parse("2024-05-07 00:15:00")));
        assertFalse(DateUtils.isSyncDue(app, time.parse("2024-05-09 23:50:00")));
    }

    @Test
    public void syncNowOnlyRenewsTokensThatWereNotIssuedToday() throws Exception {
        signInRavi();
        int tempId = saveOffline("Payroll Portal", 101, "Home", "Code review", 90, "after renewal", 3);
        // Validity set to yesterday, so the tokens were not issued today.
        AppConstants.saveValidity(app, DateFormatter.formatDate(new Date(System.currentTimeMillis() - 24 * 60 * MINUTE)));
        new com.EvreTra.JobScheduler.JobService().syncNow(app);
        // The first round only renews the tokens; its end shows as today's validity.
        waitFor("tokens of today", () -> AppConstants.getValidity(app).equals(DateFormatter.formatDate(new Date())));
        pass(1000);
        // Nothing was sent in that round, even a second later.
        assertFalse(onServer(RAVI, "after renewal"));

        // With tokens from today, this round goes straight on to send the entry.
        new com.EvreTra.JobScheduler.JobService().syncNow(app);
        waitFor("the entry on the server", () -> onServer(RAVI, "after renewal"));
    }

    // checkWeeklyHours reads the day from Calendar.getInstance(), that is the JVM clock, which a test
    // cannot set. A default zone shifted back by whole days makes today the weekday wanted. DateParser
    // puts Asia/Kolkata back the first time it runs, so only what is read before that sees the shift:
    // the weekday, the cutoff date and last week's Sunday, the first day summed (counted once, as the
    // later days, read in Kolkata, come after it).
    private static int daysBackTo(int weekday) {
        // Days back from today to the given weekday: today Thursday (5), Tuesday (3) gives (5 - 3
        // + 7) % 7 = 2; today Tuesday gives 0.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - weekday + 7) % 7;
    }

    private void checkWeeklyHoursOn(int weekday) {
        TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        // Raw offset lowered by whole days: 2 days back is 2 × 86,400,000 ms, and six days, the
        // most, still fits in an int.
        TimeZone.setDefault(new SimpleTimeZone(kolkata.getRawOffset() - daysBackTo(weekday) * 24 * 60 * (int) MINUTE, "Shifted"));
        try {
            new com.EvreTra.JobScheduler.JobService().checkWeeklyHours(app);
        } finally {
            TimeZone.setDefault(kolkata);
        }
    }

    private String notified() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Title of the first posted notification, or null when none was posted.
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void tuesdayReportsUnsyncedEntriesAndAWeekUnder45Hours() throws Exception {
        // The shifted today is a Tuesday; nine days before it is the Sunday of last week, the
        // first day summed.
        int lastSunday = daysBackTo(Calendar.TUESDAY) + 9;
        // 45 × 60 minutes is exactly 45 hours, and the entry is still unsynced.
        int tempId = saveOffline("Payroll Portal", 101, "Office", "Development", 45 * 60, "long week", lastSunday);
        checkWeeklyHoursOn(Calendar.TUESDAY);
        // An unsynced entry is reported first, even though the week has enough hours.
        assertEquals("Timesheet not Syncked", notified());

        app.getSystemService(NotificationManager.class).cancelAll();
        TimeSheetDatabaseHelper.getInstance(app).markTimesheetSynced(tempId);
        // Synced and 45 hours, so nothing is reported.
        checkWeeklyHoursOn(Calendar.TUESDAY);
        assertNull(notified());

        TimeSheetDatabaseHelper.getInstance(app).getWritableDatabase().execSQL(
                "update timesheet_table set seconds_worked = ? where temp_id = ?", new Object[]{(45 * 60 - 1) * 60, tempId});
        checkWeeklyHoursOn(Calendar.TUESDAY);
        assertEquals("Weekly Hours not met", notified());
    }

    @Test
    public void wednesdayDeletesNotificationsOlderThanAWeek() throws Exception {
        int wednesday = daysBackTo(Calendar.WEDNESDAY);
        // An unsynced entry from a day back; the assertion at the end shows Wednesday's check
        // posts nothing for it.
        saveOffline("Payroll Portal", 101, "Office", "Development", 60, "unsynced", 1);
        TimeSheetDatabaseHelper database = TimeSheetDatabaseHelper.getInstance(app);
        // Two notifications, 7 and 8 days before the shifted Wednesday; temp_id holds the days
        // back so each can be found again.
        for (int daysBack = 7; daysBack <= 8; daysBack++) {
            HashMap<String, String> notification = new HashMap<>();
            notification.put("title", "Timesheet entry not accepted");
            notification.put("message", "{\"non_field_errors\": [\"Task #103 is closed\"]}");
            notification.put("isShowed", "0");
            notification.put("temp_id", String.valueOf(daysBack));
            notification.put("timesheet_id", "0");
            database.insertNotification(notification, app);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -wednesday - daysBack);
            // date_generated is set by hand to the epoch of that day, as insertNotification stamps
            // its own date.
            database.getWritableDatabase().execSQL("update notification_table set date_generated = ? where temp_id = ?",
                    new Object[]{DateParser.parseDateToEpoch(DateFormatter.formatDate(day.getTime())), daysBack});
        }
        checkWeeklyHoursOn(Calendar.WEDNESDAY);
        // Only the 8-day-old notification is deleted; the one exactly 7 days old stays.
        assertEquals(1, count("notification_table", null));
        assertEquals(1, count("notification_table", "temp_id = 7"));
        assertNull(notified());
    }
}
