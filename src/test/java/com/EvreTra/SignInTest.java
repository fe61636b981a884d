/*
 * Tests walk the sign-in chain in order: splash and permissions, mobile verification by SMS, LDAP
 * password, private PIN setup, PIN login, demo slider, timesheet view. verified() and pinSet()
 * write the preferences an earlier step would leave, so a test can start at any step. launch()
 * goes through the splash as the launcher does, and assertScreen checks which screen the next
 * started intent names. Timing is driven with pass(), and waitFor polls until the server's answer
 * has been applied. The server's per-user record is read by reflection.
 */
package com.EvreTra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.telephony.SubscriptionManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.utils.DialogUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import timesheetserver.TimesheetServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screens, each reached as the app reaches it, against the server stand-in. */
public class SignInTest extends AppHarness {

    /**
     * Used both to seed preferences and to check what the screens store.
     */
    static final String USER = "ravi.kumar", PHONE = "+919876500002";
    /**
     * Order matters: answerPermissionRequest's results are matched to these names by index.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE};
    static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    /** Phones' messaging apps also open "smsto:" links to view, as MobileVerification sends them. */
    @Test
    public void splashAsksForPermissionsUntilAllAreGrantedThenOpensMobileVerification() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // The permission request only starts after the splash's information dialog is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.information_ok_button).performClick();
        // assertArrayEquals also checks the order the permissions are asked in.
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // After a plain denial the system offers the request again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        answerPermissionRequest(splash, GRANTED, GRANTED, DENIED);
        pass(3500);

        grantPermissions();
        answerPermissionRequest(splash, GRANTED, GRANTED, GRANTED);
        // The next screen opens exactly 3500 ms after the grant: at 3499 ms nothing has started,
        // and one more millisecond starts MobileVerification.
        pass(3499);
        assertNull(nextStartedActivity());
        pass(1);
        assertScreen(MobileVerification.class, nextStartedActivity());
    }

    @Test
    public void splashStopsAskingOncePhoneStateIsDeniedForGood() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.information_ok_button).performClick();
        // The rationale flag is left at false here, so this denial is treated as final. No screen
        // opens and the verification message is shown.
        answerPermissionRequest(splash, GRANTED, GRANTED, DENIED);
        assertNull(nextStartedActivity());
        assertEquals(app.getString(R.string.MESSAGE_VERIFICATION_RESPONSE), lastToast());
    }

    @Test
    public void splashOpensTheFirstUnmetStep() {
        verified();
        // Only mobile verification is recorded, so LDAP is the first unmet step. Once LDAP is
        // recorded too, PIN setup is.
        assertScreen(LdapAuthentication.class, launch());
        AppConstants.saveLdapAuthenticated(true, app);
        assertScreen(SetupPrivatePin.class, launch());
    }

    @Test
    public void splashWithPinSetOpensLoginAndTellsServerOfAccountChange() throws Exception {
        signIn(USER, PHONE, "1234");
        // A saved account that differs from the current one, so the splash has a change to report.
        AppConstants.saveAccount(app, "UserHandle{10}");
        waitFor("the write token", this::hasTokens);
        assertScreen(LoginActivity.class, launch());
        String current = DialogUtils.getCurrentAccount();
        // Polls until the server's record for the user holds the current account. The local saved
        // value must then match it too.
        waitFor("the server to take the account", () -> current.equals(serverUser(USER).get("account")));
        assertEquals(current, AppConstants.getSavedAccount(app));
    }

    @Test
    public void mobileVerificationSmsVerifiesPhoneAndOpensLdap() throws Exception {
        MobileVerification screen = open(MobileVerification.class, launch());
        screen.findViewById(R.id.verify_mobile).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The SMS intent is only started 10000 ms after the tap, while the dialog shows.
        pass(10000);
        Intent sms = nextStartedActivity();
        assertEquals("smsto:" + app.getString(R.string.SMS_MOBILE_NUMBER), sms.getDataString());
        // The message body is handed to the server as if sent from PHONE, which is what completes
        // verification.
        TimesheetServer.deliverSms(PHONE, sms.getStringExtra("sms_body"));

        waitFor("LdapAuthentication", () -> {
            // Each poll lets 1000 ms pass. peekNextStartedActivity does not consume the intent, so
            // the next line still gets it.
            pass(1000);
            return AppConstants.isMobileAuthenticated(app) && shadowOf(app).peekNextStartedActivity() != null;
        });
        assertScreen(LdapAuthentication.class, nextStartedActivity());
        assertEquals(USER, AppConstants.getUserName(app));
        assertEquals(PHONE, AppConstants.getPhoneNumber(app));
        // Verification stores the name, the phone number and the serial of the inserted SIM.
        assertEquals(ICCID, AppConstants.getSimSerial(app));
    }

    @Test
    public void mobileVerificationWithoutSimSaysSoAndLeftWhileWaitingOpensNothing() {
        Intent intent = launch();
        ActivityController<MobileVerification> screen = Robolectric.buildActivity(MobileVerification.class, intent).setup();
        // No active subscriptions means no SIM, so the tap only toasts and nothing is started even
        // 10000 ms later.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        screen.get().findViewById(R.id.verify_mobile).performClick();
        assertEquals("Please insert a sim", lastToast());
        pass(10000);
        assertNull(nextStartedActivity());

        insertSim(ICCID);
        screen.get().findViewById(R.id.verify_mobile).performClick();
        pass(10000);
        assertEquals("smsto:" + app.getString(R.string.SMS_MOBILE_NUMBER), nextStartedActivity().getDataString());
        // The screen is destroyed while waiting for the verification answer. Over 61000 ms
        // afterwards it must start nothing.
        screen.pause().stop().destroy();
        pass(61000);
        assertNull(nextStartedActivity());
    }

    @Test
    public void ldapEnablesButtonFromFourCharactersAndRightPasswordOpensSetupPrivatePin() throws Exception {
        verified();
        LdapAuthentication screen = open(LdapAuthentication.class, launch());
        Button button = screen.findViewById(R.id.authenticate_user);
        EditText password = screen.findViewById(R.id.userAuthenticationPassword);
        // The user name is filled in from the stored one.
        assertEquals(USER, ((TextView) screen.findViewById(R.id.userAuthenticationUserName)).getText().toString());
        password.setText("Rav");
        // The button enables at four characters: "Rav" is 3 and leaves it off, "Ravi" is 4 and
        // turns it on.
        assertFalse(button.isEnabled());
        password.setText("Ravi");
        assertTrue(button.isEnabled());
        password.setText("Ravi@2024");

        button.performClick();
        waitFor("SetupPrivatePin", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertScreen(SetupPrivatePin.class, nextStartedActivity());
        assertTrue(AppConstants.isLdapAuthenticated(app));
    }

    @Test
    public void ldapWithNoStoredUserNameTakesTheTypedOne() throws Exception {
        AppConstants.savePhoneNumber(app, PHONE);
        AppConstants.saveMobileAuthenticated(true, app);
        LdapAuthentication screen = open(LdapAuthentication.class, launch());
        EditText name = screen.findViewById(R.id.userAuthenticationUserName);
        // With no stored name the field is editable, and the typed name is what gets saved.
        assertTrue(name.isEnabled());
        name.setText(USER);
        ((EditText) screen.findViewById(R.id.userAuthenticationPassword)).setText("Ravi@2024");
        screen.findViewById(R.id.authenticate_user).performClick();
        waitFor("SetupPrivatePin", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertScreen(SetupPrivatePin.class, nextStartedActivity());
        assertEquals(USER, AppConstants.getUserName(app));
    }

    @Test
    public void ldapWrongPasswordEndsInAuthenticationFailed() {
        verified();
        LdapAuthentication screen = open(LdapAuthentication.class, launch());
        ((EditText) screen.findViewById(R.id.userAuthenticationPassword)).setText("Ravi@2025");
        screen.findViewById(R.id.authenticate_user).performClick();
        // After 20000 ms the failure toast is shown, the LDAP flag stays false and no screen
        // opens.
        pass(20000);
        assertEquals("Authentication failed, please try again!", lastToast());
        assertFalse(AppConstants.isLdapAuthenticated(app));
        assertNull(nextStartedActivity());
    }

    @Test
    public void setupPrivatePinRefusesMismatchThenRegistersPinAndOpensLogin() throws Exception {
        verified();
        AppConstants.saveLdapAuthenticated(true, app);
        SetupPrivatePin screen = open(SetupPrivatePin.class, launch());
        EditText pin = screen.findViewById(R.id.pin_input), confirm = screen.findViewById(R.id.pin_confirm);
        pin.setText("1234");
        // No button is pressed: typing the confirmation is enough to compare. On a mismatch the
        // confirmation is cleared.
        confirm.setText("4321");
        assertEquals("Pin do not match", lastToast());
        assertEquals("", confirm.getText().toString());
        pass(1000);
        assertFalse(AppConstants.isPinSet(app));

        // The same screen accepts a matching pair afterwards, stores the PIN and opens login.
        assertScreen(LoginActivity.class, registerPin(screen, "1234"));
        assertEquals("1234", AppConstants.getSetupPrivatePin(app));
    }

    @Test
    public void firstLoginRunsInitialSetupThenOpensDemoSlider() throws Exception {
        verified();
        AppConstants.saveLdapAuthenticated(true, app);
        Intent loginIntent = registerPin(open(SetupPrivatePin.class, launch()), "1234");
        assertScreen(LoginActivity.class, loginIntent);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        ((EditText) login.get().findViewById(R.id.login_pin_input)).setText("1234");
        // The first login fills four local tables before starting the next screen.
        waitFor("the initial setup", () -> count("project_table", null) > 0 && count("task_table", null) > 0
                && count("swipedHours_table", null) > 0 && count("timesheet_table", null) > 0
                && shadowOf(app).peekNextStartedActivity() != null);
        // Pause the login, build the slider, then stop the login, in Android's order for moving
        // between screens.
        login.pause();
        open(DemoSlider.class, nextStartedActivity());
        login.stop();
        // Login has set the flag to false by the time the slider is showing.
        assertFalse(AppConstants.isAppRunningFirstTime(app));
        pass(18000);
        // 18000 ms later no sync failure toast has appeared and no further screen has started.
        assertFalse(ShadowToast.showedToast("Server connection failed, Please try manual sync"));
        assertNull(nextStartedActivity());
    }

    @Test
    public void loginRightPinOpensTimesheetView() {
        pinSet();
        // true is the value the demo slider leaves once it finishes (see
        // demoSliderSkipOrLastNextOpensTimesheetView). With it, login goes straight to the
        // timesheet view.
        AppConstants.saveAppRunningFirstTime(true, app);
        LoginActivity login = open(LoginActivity.class, launch());
        assertEquals(USER, ((TextView) login.findViewById(R.id.loggedUserName)).getText().toString());
        ((EditText) login.findViewById(R.id.login_pin_input)).setText("1234");
        assertScreen(TimesheetViewClass.class, nextStartedActivity());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginCountsWrongPinsAndAtTheLimitAsksForLdapAgain() {
        pinSet();
        LoginActivity login = open(LoginActivity.class, launch());
        EditText pin = login.findViewById(R.id.login_pin_input);
        // Wrong PINs 1 to 4 each report their count out of 5.
        for (int attempt = 1; attempt <= 4; attempt++) {
            pin.setText("9999");
            assertEquals("Incorrect pin, please try again! (" + attempt + " out of 5 attempts)", lastToast());
        }
        // The fifth attempt hits the limit even with the right PIN. It clears both the LDAP and
        // the PIN flags, so sign-in restarts at LDAP.
        pin.setText("1234");
        assertEquals("Maximum attempts reached", lastToast());
        assertFalse(AppConstants.isLdapAuthenticated(app));
        assertFalse(AppConstants.isPinSet(app));

        PopUpActivity popUp = open(PopUpActivity.class, nextStartedActivity());
        assertEquals("Maximum attempts reached !\n We care about your security, kindly authenticate yourself to proceed.",
                ((TextView) popUp.findViewById(R.id.alert_message)).getText().toString());
        popUp.findViewById(R.id.alert_ok_button).performClick();
        assertTrue(popUp.isFinishing());
        // LDAP opens 4000 ms after the pop-up's OK.
        pass(4000);
        assertScreen(LdapAuthentication.class, nextStartedActivity());
    }

    @Test
    public void loginRefusesSimThatIsNotTheRegisteredOne() {
        pinSet();
        // A SIM whose serial differs from the saved ICCID.
        insertSim("8991000000000000099");
        LoginActivity login = open(LoginActivity.class, launch());
        assertEquals("Please insert the registered sim", lastToast());
        ((EditText) login.findViewById(R.id.login_pin_input)).setText("1234");
        // On that SIM, even the right PIN opens nothing.
        assertNull(nextStartedActivity());
    }

    @Test
    public void forgotPinAuthenticatesThroughLdapAndAsksForANewPin() throws Exception {
        pinSet();
        LoginActivity login = open(LoginActivity.class, launch());
        login.findViewById(R.id.forgot_pin).performClick();
        LdapAuthentication ldap = open(LdapAuthentication.class, nextStartedActivity());
        ((EditText) ldap.findViewById(R.id.userAuthenticationPassword)).setText("Ravi@2024");
        ldap.findViewById(R.id.authenticate_user).performClick();
        waitFor("LoginActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        // After LDAP, login finds no PIN set and the forgot flag cleared, and forwards to PIN
        // setup.
        open(LoginActivity.class, nextStartedActivity());
        assertFalse(AppConstants.isPinSet(app));
        assertFalse(AppConstants.isForgotPinClicked(app));
        assertScreen(SetupPrivatePin.class, nextStartedActivity());
    }

    @Test
    public void demoSliderSkipOrLastNextOpensTimesheetView() {
        DemoSlider slider = open(DemoSlider.class, new Intent(app, DemoSlider.class));
        ViewPager pager = slider.findViewById(R.id.demo_view_pager);
        Button next = slider.findViewById(R.id.btn_next);
        assertEquals(6, pager.getAdapter().getCount());
        // Five taps move from slide 0 to 5, the last of the six, where the button reads "Got it"
        // and nothing has started yet.
        for (int slide = 1; slide <= 5; slide++)
            next.performClick();
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Got it", next.getText().toString());
        assertNull(nextStartedActivity());
        next.performClick();
        assertScreen(TimesheetViewClass.class, nextStartedActivity());
        // Finishing the slider sets the first-time flag to true.
        assertTrue(AppConstants.isAppRunningFirstTime(app));

        slider = open(DemoSlider.class, new Intent(app, DemoSlider.class));
        slider.findViewById(R.id.btn_skip).performClick();
        assertScreen(TimesheetViewClass.class, nextStartedActivity());
    }

    // The state each earlier step leaves behind

    private void verified() {
        // The state left after mobile verification.
        AppConstants.saveUserName(app, USER);
        AppConstants.savePhoneNumber(app, PHONE);
        AppConstants.saveSimSerial(ICCID, app);
        AppConstants.saveMobileAuthenticated(true, app);
    }

    private void pinSet() {
        // Adds what LDAP and PIN setup leave, with PIN "1234".
        verified();
        AppConstants.saveLdapAuthenticated(true, app);
        AppConstants.saveSetupPrivatePin(app, "1234");
        AppConstants.savePinSet(true, app);
    }

    /** Types the PIN twice; returns the screen opened once the server took it and gave tokens. */
    private Intent registerPin(SetupPrivatePin screen, String pin) throws Exception {
        ((EditText) screen.findViewById(R.id.pin_input)).setText(pin);
        ((EditText) screen.findViewById(R.id.pin_confirm)).setText(pin);
        // Typing both fields starts the registration. After 1000 ms the test waits until the
        // server has taken the PIN and the tokens are stored.
        pass(1000);
        waitFor("the PIN and tokens", () -> AppConstants.isPinSet(app) && hasTokens());
        return nextStartedActivity();
    }

    private boolean hasTokens() {
        // Tokens are present when the stored validity equals DialogUtils.getValidityValue() and
        // neither token is empty.
        return AppConstants.getValidity(app).equals(DialogUtils.getValidityValue())
                && !AppConstants.getReadToken(app).isEmpty() && !AppConstants.getWriteToken(app).isEmpty();
    }

    /** The system's permission dialog answers the screen's latest request. */
    private void answerPermissionRequest(Activity screen, int... results) {
        Intent request = nextStartedActivity();
        // The started intent must be the system permission request. The results go back to the
        // screen as its activity result.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private Intent launcher() {
        // The intent the home screen would use. It is null if the package has no launcher
        // activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app from its launcher with the permissions granted; returns the screen it opens. */
    private Intent launch() {
        // With every permission granted the splash skips its request and opens the first unmet
        // step after 3500 ms. The returned intent may be null if nothing started.
        grantPermissions();
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        pass(3500);
        return nextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checked first, so a wrong intent fails before any screen is built.
        assertScreen(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        // A null intent compares as null against the expected class name, so the assertion fails
        // instead of throwing NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverUser(String name) throws Exception {
        Field running = TimesheetServer.class.getDeclaredField("running"), users = TimesheetServer.class.getDeclaredField("users");
        running.setAccessible(true);
        users.setAccessible(true);
        // users is keyed by user name. An unknown name gives null.
        return ((Map<String, Map<String, Object>>) users.get(running.get(null))).get(name);
    }
}
