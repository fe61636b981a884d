/*
 * Stores the app's login flags, credentials, tokens and in-progress timesheet entry fields in one
 * private SharedPreferences file, whose name comes from the SHARED_PREFERENCES string resource,
 * and keeps some process-wide values in static fields. Each method that writes preferences opens
 * that file, puts one key through an editor and commits it; most of them also call apply first.
 * Each reading method opens the same file and returns the stored value or a fixed default.
 * Username, password, PIN, phone number, SIM serial, validity and both tokens go through
 * KeyStoreCipher: initKeyStore and storeAesKey run before encryptData, and the getters
 * Base64-decode the saved text before decryptData. A save method and its getter must use the same
 * key string, so renaming a key hides values already stored on the device.
 */
package com.EvreTra.TimeSheet.ConstantValues;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.c.KeyStoreCipher;

import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * All preference helpers are static and take the Context to use as a parameter, so they need no
 * instance of this class; only appContext and its two accessors belong to an instance.
 */
public class AppConstants extends Application {

    public static boolean isEnabled = true;
    public static String bundleKey = "bundle";
    public static int count;
    //SharedPreferences keys
    public static String mobileAuthenticatedKey = "is_mobile_number_authenticated";
    public static String ldapAuthenticatedKey = "is_LDAP_authenticated";
    public static String pinAuthenticatedKey = "is_PIN_authenticated";
    public static String pinSetKey = "is_pin_set";
    public static String forgotPinClickedKey = "is_forgot_pin_clicked";

    /**
     * In-memory copies set only by saveDefaultProject and saveDefaultWorkplace; they start null in
     * every new process, whereas getDefaultProject and getDefaultWorkplace read the stored values
     * instead.
     */
    public static String defaultProject;
    public  static  String defaultWorkplace;
    /**
     * Counted only in memory and never written to preferences, so it starts again at 0 whenever
     * the class is loaded in a new process.
     */
    private static Integer failedPinAttempts = 0;
    public static Integer storedCount = 0;

    public static String passphrase = "YOUR_PASSPHRASE";
    public static String feedbackLabel = "Feedback";
    public static String settingsLabel = "Settings";
    public static String logoutLabel = "Logout";
    public static String userNameKey = "user_name";
    /**
     * Key under which savePassword keeps the encrypted password; it is private, so the only access
     * is through savePassword and getPassword.
     */
    private static String passwordKey = "password";
    private static String phoneNumberKey = "phone_number";
    public static String entryFragmentTag = "Entry_Fragment";
    public static String viewFragmentTag = "View_Fragment";
    public static String employeeListFragmentTag = "EmployeeList_Fragment";
    public static String blankValue = "";
    public static String simSerialKey = "sim_serial";
    public static boolean editable = false;
    /**
     * The read and write tokens are encrypted under separate keys, so saving one leaves the other
     * untouched.
     */
    private static String readTokenKey = "token_for_read_request";
    private static String writeTokenKey = "token_for_write_request";
    /**
     * Holds a string set; writing it with a null set removes the entry, which getUnlockedDates
     * then reports as null.
     */
    private static String unlockedDateKey = "unlocked_date";
    private static  String rejectedEntryKey = "rejected_entry";
    private static String syncNeededKey = "is_sync_needed";

    /**
     * Keys for the fields of the timesheet entry being filled in; each has its own save method
     * that writes the value as plain, unencrypted text.
     */
    public static  String timesheetIdKey = "timesheetID";
    public static String tempIdKey = "tempID";
    public static String projectKey = "project";
    public static String taskKey = "task";
    public static  String workplaceKey = "workplace";
    public static String reasonKey = "reason";
    public static String durationKey = "duration";
    public static String descriptionKey = "description";

    /**
     * Returned as they are by the matching getters, which ignore their Context argument; nothing
     * in this class reads these from preferences.
     */
    private static String apiToken = "YOUR_API_TOKEN";
    private static String apiKey = "YOUR_API_KEY";
    private static String secondaryApiToken = "YOUR_SECONDARY_API_TOKEN";
    private static String backupToken = "YOUR_BACKUP_TOKEN";

    /**
     * Shared handle that every preference method reassigns before using it, so it points at
     * whatever was opened last; no method relies on an earlier assignment.
     */
    private static SharedPreferences prefs;
    private Context appContext;
    /**
     * Set last built by saveUnlockedDates; it is not reloaded from preferences and stays unchanged
     * when a null or empty array is saved.
     */
    private static Set<String> unlockedDates;
    public static ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
    public static int retryLimit = 4;
    public static int currentPage = 4;
    public static ArrayList<Integer> selectedDays = new ArrayList<Integer>();
    public static int lastInsertedTempId = 0;
    public static int pendingCount = 0;

    /**
     * Ignores context and returns the in-memory backupToken, the same pattern as getApiToken,
     * getSecondaryApiToken and getApiKey.
     */
    public static String getBackupToken(Context context) {
        return backupToken;
    }

    /**
     * Encrypts readToken and stores the cipher output string under readTokenKey; getReadToken
     * reverses this. initKeyStore and storeAesKey run first on every call, the same sequence each
     * encrypted save and get uses. A null readToken throws a NullPointerException at getBytes
     * before anything is written.
     */
    public static void saveReadToken(Context context, String readToken) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        // getBytes uses the platform default charset, matching the new String(...) used on
        // decryption, so the round trip returns the same text while both run under that charset.
        editor.putString(readTokenKey, keyStoreCipher.encryptData(context, readToken.getBytes()));
        // apply updates the in-memory preferences and writes to disk in the background; commit
        // writes synchronously on the calling thread, and its boolean result is ignored here.
        editor.apply();
        editor.commit();
    }
    /**
     * Stores only the time of day of date, not the day itself, formatted as HH:mm:ss in the
     * Asia/Calcutta zone (UTC+05:30); a Date at 12:00:00 UTC is saved as 17:30:00.
     * getRecentSyncTime returns this text unchanged.
     */
    public static void saveRecentSyncTime(Context context, Date date){
        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("HH:mm:ss");
        // Fixing the zone makes the stored time independent of the device's own time zone setting.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RecentSyncTime",simpleDateFormat.format(date));
        editor.apply();
        editor.commit();
    }

    /**
     * Replaces the whole stored set under rejectedEntryKey; passing null removes the key, after
     * which getRejectedEntries returns null.
     */
    public static void saveRejectedEntries(Context context, Set<String> rejectedEntries){
        prefs= context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(rejectedEntryKey, rejectedEntries);
        editor.apply();
        editor.commit();
    }

    /**
     * Stores the dates as a string set, so duplicates in dateArray collapse into one entry. A null
     * or empty array leaves set null, which removes the stored key, so getUnlockedDates then
     * returns null rather than an empty set.
     */
    public static void saveUnlockedDates(Context context, String[] dateArray) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> set = null;
        if (dateArray != null && dateArray.length > 0) {
            // unlockedDates keeps a reference to the same set that is handed to the editor.
            unlockedDates = new HashSet<String>(Arrays.asList(dateArray));
            set = unlockedDates;
        }
        editor.putStringSet(unlockedDateKey, set);
        editor.apply();
        editor.commit();
    }
    /**
     * Flag read back by isMobileAuthenticated, which returns false when it was never saved. A null
     * Boolean throws on unboxing when passed to putBoolean.
     */
    public static void saveMobileAuthenticated(Boolean mobileAuthenticated, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mobileAuthenticatedKey, mobileAuthenticated);
        editor.apply();
        editor.commit();
    }

    /**
     * Updates only the in-memory counter; nothing is persisted.
     */
    public static void setFailedPinAttempts(Integer failedPinAttempts) {
        AppConstants.failedPinAttempts = failedPinAttempts;
    }

    /**
     * Stored as plain text under timesheetIdKey, replacing any earlier value.
     */
    public static void saveTimesheetId(String timesheetID, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timesheetIdKey, timesheetID);
        editor.apply();
        editor.commit();
    }

    /**
     * Writes the flag that isAppRunningFirstTime reads; that getter returns false when it was
     * never saved.
     */
    public static void saveAppRunningFirstTime(boolean appRunningFirstTime, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAppRunningFirstTime", appRunningFirstTime);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns the in-memory counter: 0 until setFailedPinAttempts is called in this process, and
     * null if null was passed to it.
     */
    public static Integer getFailedPinAttempts() {
        return failedPinAttempts;
    }

    public static String getApiToken(Context context) {
        return apiToken;
    }

    /**
     * Same encrypt-and-store sequence as saveReadToken, under writeTokenKey, and read back by
     * getWriteToken.
     */
    public static void saveWriteToken(Context context, String writeToken) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        editor.putString(writeTokenKey, keyStoreCipher.encryptData(context, writeToken.getBytes()));
        editor.apply();
        editor.commit();
    }

    /**
     * Read back by isLdapAuthenticated, which returns false when nothing was saved; a null Boolean
     * throws on unboxing.
     */
    public static void saveLdapAuthenticated(Boolean ldapAuthenticated, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ldapAuthenticatedKey, ldapAuthenticated);
        editor.apply();
        editor.commit();
    }

    /**
     * Plain text under tempIdKey, replacing any earlier value.
     */
    public static void saveTempId(String tempTimesheetID, Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tempIdKey, tempTimesheetID);
        editor.apply();
        editor.commit();
    }

    public static String getSecondaryApiToken(Context context) {
        return secondaryApiToken;
    }

    /**
     * Encrypted under the literal key "validity", which getValidity must use unchanged to find it.
     */
    public static void saveValidity(Context context, String validity) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        editor.putString("validity", keyStoreCipher.encryptData(context, validity.getBytes()));
        editor.apply();
        editor.commit();
    }

    /**
     * Read back by isPinSet, which returns false by default; this flag is stored apart from the
     * PIN value that saveSetupPrivatePin writes.
     */
    public static void savePinSet(Boolean pinSet, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pinSetKey, pinSet);
        editor.apply();
        editor.commit();
    }

    public static void saveProject(String project, Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(projectKey, project);
        editor.apply();
        editor.commit();
    }


    /**
     * Returns "00:00:00" when saveRecentSyncTime never ran, the same text a sync at exactly
     * midnight in that zone would store.
     */
    public static String getRecentSyncTime(Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getString("RecentSyncTime", "00:00:00");
    }
    /**
     * Encrypted like the tokens, under phoneNumberKey; getPhoneNumber decrypts it. A null
     * phoneNumber throws at getBytes before anything is stored.
     */
    public static void savePhoneNumber(Context context, String phoneNumber) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        editor.putString(phoneNumberKey, keyStoreCipher.encryptData(context, phoneNumber.getBytes()));
        editor.apply();
        editor.commit();
    }

    /**
     * Read back by isForgotPinClicked, which returns false by default.
     */
    public static void saveForgotPinClicked(Boolean forgotPinClicked, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(forgotPinClickedKey, forgotPinClicked);
        editor.apply();
        editor.commit();
    }

    public static void saveTask(String task, Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppConstants.taskKey,task);
        editor.apply();
        editor.commit();
    }
    /**
     * Encrypted under userNameKey; the key is public, but reading the raw preference yields cipher
     * text, so getUserName is the way to get the name back.
     */
    public static void saveUserName(Context context, String userName) {

        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        editor.putString(userNameKey, keyStoreCipher.encryptData(context, userName.getBytes()));
        editor.apply();
        editor.commit();
    }

    public static void saveWorkplace(String workplace, Context context){
        prefs= context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= prefs.edit();
        editor.putString(workplaceKey, workplace);
        editor.apply();
        editor.commit();
    }
    /**
     * True once the first login's setup and DemoSlider are done (DemoSlider saves true). It defaults
     * to false, so on a fresh install LoginActivity runs that setup.
     */
    public static boolean isAppRunningFirstTime(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getBoolean("isAppRunningFirstTime", false);
    }

    /**
     * Encrypts the password and stores the result under passwordKey; getPassword returns it
     * decrypted.
     */
    public static void savePassword(Context context, String password) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        keyStoreCipher.encryptData(context, password.getBytes());
        editor.putString(passwordKey, keyStoreCipher.encryptData(context, password.getBytes()));
        editor.apply();
        editor.commit();
    }

    public static void saveReason(String reason, Context context){
        prefs= context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(reasonKey, reason);
        editor.apply();
        editor.commit();
    }

    public static Boolean isMobileAuthenticated(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getBoolean(mobileAuthenticatedKey, false);
    }

    /**
     * A null privatePin stores the encryption of "0" instead, so getSetupPrivatePin later returns
     * "0" rather than failing; otherwise the given PIN is stored. The preference key is the
     * SETUP_PRIVATE_PIN string resource, which getSetupPrivatePin resolves the same way.
     */
    public static void saveSetupPrivatePin(Context context, String privatePin) {
        if (privatePin != null) {
            prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
            keyStoreCipher.initKeyStore();
            keyStoreCipher.storeAesKey();
            editor.putString(context.getResources().getString(R.string.SETUP_PRIVATE_PIN), keyStoreCipher.encryptData(context, privatePin.getBytes()));
            editor.apply();
            editor.commit();
        }else {
            prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
            keyStoreCipher.initKeyStore();
            keyStoreCipher.storeAesKey();
            editor.putString(context.getResources().getString(R.string.SETUP_PRIVATE_PIN), keyStoreCipher.encryptData(context, "0".getBytes()));
            editor.apply();
            editor.commit();
        }
    }

    public static void saveDuration(String duration, Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(durationKey, duration);
        editor.apply();
        editor.commit();
    }

    public static Boolean isLdapAuthenticated(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getBoolean(ldapAuthenticatedKey, false);
    }

    public static void saveDescription(String description, Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(descriptionKey, description);
        editor.apply();
        editor.commit();
    }

    /**
     * Reads the flag saved by savePinSet; it is false on a fresh install.
     */
    public static Boolean isPinSet(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getBoolean(pinSetKey, false);
    }

    /**
     * Encrypted under simSerialKey; a null simSerial throws at getBytes before anything is stored.
     */
    public static void saveSimSerial(String simSerial, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        editor.putString(simSerialKey, keyStoreCipher.encryptData(context, simSerial.getBytes()));
        editor.apply();
        editor.commit();
    }

    public static Boolean isForgotPinClicked(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getBoolean(forgotPinClickedKey, false);
    }

    /**
     * Updates both the static defaultProject and the stored value; getDefaultProject reads only
     * the stored one.
     */
    public static void saveDefaultProject(String defaultProject, Context context){
        AppConstants.defaultProject = defaultProject;
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_project", defaultProject);
        editor.apply();
        editor.commit();
    }
    /**
     * Decrypts the value saved by saveSimSerial: the stored text is Base64-decoded, passed to
     * decryptData, and the resulting bytes become a String in the default charset.
     */
    public static String getSimSerial(Context context)  {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            // With nothing saved, the empty default is decoded and decrypted, so the result
            // depends on decryptData. Only NoSuchProviderException is caught; any other exception
            // from decode or decryptData reaches the caller.
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(simSerialKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        // Reached only after a NoSuchProviderException has been logged, so callers get an empty
        // string instead of an exception.
        return "";
    }

    /**
     * Updates both the static defaultWorkplace and the stored value; getDefaultWorkplace reads
     * only the stored one.
     */
    public static void saveDefaultWorkplace(String defaultWorkplace, Context context){
        AppConstants.defaultWorkplace = defaultWorkplace;
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_workplace", defaultWorkplace);
        editor.apply();
        editor.commit();
    }

    /**
     * Returns the prompt text "Select a project" until saveDefaultProject has stored a value.
     */
    public static String getDefaultProject(Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getString("default_project", "Select a project");
    }

    /**
     * Returns the prompt text "Select a workplace" until saveDefaultWorkplace has stored a value.
     */
    public static String getDefaultWorkplace(Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getString("default_workplace", "Select a workplace");
    }

    /**
     * Same decrypt path as getSimSerial, for the token saved by saveReadToken; it returns "" only
     * when NoSuchProviderException is thrown.
     */
    public static String getReadToken(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(readTokenKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same decrypt path as getReadToken, for the token saved by saveWriteToken under
     * writeTokenKey.
     */
    public static String getWriteToken(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(writeTokenKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts what saveValidity stored under the literal "validity" key, using the same path as
     * the token getters.
     */
    public static String getValidity(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString("validity", ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Instance state, unlike the static helpers; it stays null until setAppContext is called on
     * this same instance.
     */
    public Context getAppContext() {
        return this.appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns null when no set is stored, so callers must check for it. SharedPreferences does not
     * allow changing the returned set in place, so copy it before modifying it.
     */
    public static Set<String> getUnlockedDates(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getStringSet(unlockedDateKey, null);
    }

    /**
     * Decrypts the value saved by savePhoneNumber, using the same path as getSimSerial.
     */
    public static String getPhoneNumber(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(phoneNumberKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts the value saved by saveUserName; this is the only way to read the plain name.
     */
    public static String getUserName(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(userNameKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts the value saved by savePassword, using the same path as the other encrypted
     * getters.
     */
    public static String getPassword(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(passwordKey, ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when nothing was saved or after saveRejectedEntries(null); the returned set
     * must not be changed in place.
     */
    public static Set<String> getRejectedEntries(Context context){
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getStringSet(rejectedEntryKey,null);
    }

    /**
     * Returns "0" when saveSetupPrivatePin was last called with null, because that case stores
     * "0".
     */
    public static String getSetupPrivatePin(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
        try {
            return new String(keyStoreCipher.decryptData(context, Base64.decode(prefs.getString(context.getResources().getString(R.string.SETUP_PRIVATE_PIN), ""),Base64.DEFAULT)));
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getApiKey(Context context) {
        return apiKey;
    }

    /**
     * Plain, unencrypted text under "saved_account"; it returns an empty string when none was
     * saved.
     */
    public static String getSavedAccount(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getString("saved_account", "");
    }

    /**
     * Uses commit alone, so the write finishes synchronously on the calling thread before the
     * method returns; setEntryStartTime, setEntryEndTime and setUnlockedWeekDates do the same.
     */
    public static void saveAccount(Context context, String account) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        prefs.edit().putString("saved_account", account).commit();
    }

    /**
     * Stored under "start_time" exactly as given, with no format check.
     */
    public static void setEntryStartTime(String startTime, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        prefs.edit().putString("start_time", startTime).commit();
    }

    /**
     * Stored under "end_time" exactly as given, with no check against the start time.
     */
    public static void setEntryEndTime(String endTime, Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        prefs.edit().putString("end_time", endTime).commit();
    }

    /**
     * The previous week's dates, as epoch strings, while a re-entered entry keeps that week open;
     * null when none is stored.
     */
    public static Set<String> getUnlockedWeekDates(Context context) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        return prefs.getStringSet("unlocked_week_dates", null);
    }

    /**
     * Replaces the whole stored set; passing null removes it, so getUnlockedWeekDates then returns
     * null.
     */
    public static void setUnlockedWeekDates(Context context, Set<String> weekDates) {
        prefs = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        prefs.edit().putStringSet("unlocked_week_dates", weekDates).commit();
    }
}
