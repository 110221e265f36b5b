/*
 * Persists the app's settings, identifiers, server URLs, login flags and credentials as key/value
 * pairs in one private SharedPreferences file whose name comes from Constants. Each getter reads
 * one key and returns a fallback when the key is absent. Each setter writes one key and commits it
 * before returning, so a read right after a write sees the new value. Passwords are kept as salted
 * PBKDF2 hashes packed into a single string, and offline login checks against that string,
 * converting a stored plain-text value to a hash on its first successful match. The weekly
 * calendar is saved as text, and its parsed form is cached in a static field in Constants that
 * saving clears.
 */
package com.jalvarex.medidoca.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Storage {

    /**
     * The one preferences file that every accessor reads and writes; it is opened once in the
     * constructor.
     */
    private SharedPreferences preferences;
    /**
     * Kept so that the URL getters can build their default values through InfoUtil on every call.
     */
    private Context context;
    /**
     * Public and static, so it is shared by all instances; nothing in this class reads or writes
     * it.
     */
    public static Location loginLocation;

    /**
     * The constants below are the preference key names; renaming one leaves values saved under the
     * old name unreachable, and its getter then returns its default.
     */
    private static final String appName="APP_NAME";
    private static final String appId="APP_ID";
    private static final String appFolderName="APP_FOLDER_NAME";
    private static final String log="LOG_FOLDER_NAME";
    private static final String companyId="COMP_ID";
    private static final String userId="USER_ID";
    private static final String dayStart="DAY_START";
    private static final String dayEnd="DAY_END";
    private static final String weeklyCalender="WEEKLY_CALENDER";
    private static final String locationPostUrl="LOCATION_POST_URL";
    private static final String userActivityPostUrl="USER_ACTIVITY_POST_URL";
    private static final String GPSINTERVAL="GPS_INTERVAL";
    private static final String enableLoging="ENABLE_LOGGING";
    private static final String LocationServiceStatus="LOCATION_SERVICE_STATUS";
    private static final String pushRegistrationSentStatus="PUSH_REGISTRATION_SENT_STATUS";
    private static final String pushRegistrationID="PUSH_REGISTRATION_ID";
    private static final String deviceId="DEVICE_ID";
    private static final String msisdn="USER_MSISDN";
    private static final String userName="USER_NAME";
    private static final String password="PASSWORD";
    private static final String gpsData="GPS_DATA";
    private static final String imei="IMEI";
    private static final String imsi="IMSI";
    private static final String schemaVersion="SCHEMA_VERSION";
    private static final String userLoginKey="USER_LOGIN_KEY";
    private static final String enableRegistration="ENABLE_REGISTRATION";
    private static final String registrationComplete="REGISTRATION_COMPLETE";
    private static final String homeScreenID="HOME_SCREEN_ID";
    private static final String registrationWorkflowID="REGISTRATION_WORKFLOW_ID";
    private static final String formSubmissionUrl="FORM_SUBMISSION_URL";
    private static final String imageSubmissionUrl="IMAGE_SUBMISSION_URL";
    private static final String syncUrl="SYNC_URL";
    private static final String loggedIn="LOGGED_IN";
    private static final String lastLoadedScreen="LAST_LOADED_SCREEN";
    private static final String notificationDatasource="NOTIFICATION_DATASOURCE";
    private static final String schemaSaved="SCHEMA_SAVED";
    private static final String storageFolderPath = "STORAGE_FOLDER_PATH";
    private static final String GcmTokenUrl = "GCM_TOKEN_URL";
    /**
     * Marks values produced by encodePassword; authenticateOffline uses this prefix to tell a hash
     * from a plain-text password stored without it.
     */
    private static final String PASSWORD_HASH_PREFIX = "pbkdf2$";
    /**
     * Written into each new hash string; matchesPassword reads the count back from the stored
     * value, so changing this affects only hashes written afterwards.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 10000;

    public Storage(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; instances created with the same name share one
        // underlying preferences object within the process.
        preferences = context.getSharedPreferences(Constants.STORAGE_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getAppName() {
        // When nothing is saved, the app name and both folder-name getters fall back to the same
        // literal.
        return preferences.getString(appName, "gobizmo");
    }

    public void setAppName(String appNameValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(appName, appNameValue);
        // commit() writes synchronously, so the value is on disk by the time the setter returns,
        // unlike apply().
        editor.commit();
    }

    public String getAppId() {
        return preferences.getString(appId, null);
    }

    public void setAppId(String appIdValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(appId, appIdValue);
        editor.commit();
    }

    public String getCompanyId() {
        return preferences.getString(companyId, null);
    }

    public void setCompanyId(String companyIdValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(companyId, companyIdValue);
        editor.commit();
    }

    public String getUserId() {
        return preferences.getString(userId, null);
    }

    public void setUserId(String userIdValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(userId, userIdValue);
        editor.commit();
    }

    public String getAppFolderName() {
        return preferences.getString(appFolderName, "gobizmo");
    }

    public void setAppFolderName(String appFolderNameValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(appFolderName, appFolderNameValue);
        editor.commit();
    }

    public String getLogFolderName() {
        return preferences.getString(log, "gobizmo");
    }

    public void setLogFolderName(String logFolderNameValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(log, logFolderNameValue);
        editor.commit();
    }

    public String getDayStart() {
        return preferences.getString(dayStart, "0930");
    }

    public void setDayStart(String dayStartValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(dayStart, dayStartValue);
        editor.commit();
    }

    public String getDayEnd() {
        return preferences.getString(dayEnd, "1830");
    }

    public void setDayEnd(String dayEndValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(dayEnd, dayEndValue);
        editor.commit();
    }

    /**
     * Parses the saved text back into numbers, for example "[2, 3, 4]" becomes "2, 3, 4" once the
     * brackets are removed, then the pieces "2", " 3" and " 4", which are trimmed and parsed into
     * {2, 3, 4}.
     */
    public Integer[] getWeeklyCalender() {
        Integer[] data;
        // A parsed array cached in Constants.weekly_calender_value is returned directly until
        // setWeeklyCalender clears it, so the preferences are read again after each save.
        // Callers receive that shared array itself, not a copy.
        if (Constants.weekly_calender_value != null) {
            data = Constants.weekly_calender_value;
        } else {
            String weekly_calender_string = preferences.getString(weeklyCalender, null);
            if(weekly_calender_string != null) {
                // A saved empty array ("[]") leaves nothing between the brackets and gives no days.
                String days = weekly_calender_string.substring(1, weekly_calender_string.length() - 1).trim();
                String[] temp = days.isEmpty() ? new String[0] : days.split(",");
                data = new Integer[temp.length];
                for (int loop = 0; loop < temp.length; loop++) {
                    data[loop] = Integer.parseInt(temp[loop].trim());
                }
                Constants.weekly_calender_value = data;
            } else {
                // This default is not cached, so each call returns a new array until a calendar
                // has been saved.
                data = new Integer[]{2,3,4,5,6};
            }
        }
        return data;
    }

    public void setWeeklyCalender(Integer[] weeklyCalenderValue) {
        SharedPreferences.Editor editor = preferences.edit();
        // Arrays.toString produces the "[a, b, c]" form that getWeeklyCalender strips and splits.
        editor.putString(weeklyCalender, Arrays.toString(weeklyCalenderValue));
        editor.commit();
        // The cache is cleared only after the commit, so the next read parses the newly saved
        // text.
        Constants.weekly_calender_value = null;
    }

    public String getLocationPostUrl(){
        // The default is rebuilt from InfoUtil on each call and never saved, so it follows the
        // current base URL until a value is set explicitly.
        return preferences.getString(locationPostUrl, InfoUtil.getServiceBaseUrl(context)+"/GpsInformation.svc/GpsInformation");

    }

    public void setLocationPostUrl(String locationPostUrlValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(locationPostUrl, locationPostUrlValue);
        editor.commit();
    }


    public String getUserActivityPostUrl(){
        // This default and the image, sync and token defaults use InfoUtil.getBaseUrl, while the
        // location and form defaults use getServiceBaseUrl.
        return preferences.getString(userActivityPostUrl, InfoUtil.getBaseUrl(context)+"/Handlers/ActivityTracker.ashx");
    }

    public void setUserActivityPostUrl(String userActivityPostUrlValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(userActivityPostUrl, userActivityPostUrlValue);
        editor.commit();
    }

    public boolean isEnableLoging(){

        return preferences.getBoolean(enableLoging,false);
    }

    public void setEnableLoging(boolean enableLogingValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(enableLoging, enableLogingValue);
        editor.commit();
    }

    public long getGPSInterval() {
        // Returns the literal 600000 when no interval has been saved.
        return preferences.getLong(GPSINTERVAL, 600000);
    }

    public void setGPSInterval(long gpsInterval){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putLong(GPSINTERVAL, gpsInterval);
        editor.commit();
    }

    public boolean isEnabledLocationService(){
        return preferences.getBoolean(LocationServiceStatus,false);
    }

    public void setEnabledLocationService(boolean enableLocationService){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(LocationServiceStatus, enableLocationService);
        editor.commit();
    }

    public boolean isRegisteredForPush(){
        return preferences.getBoolean(pushRegistrationSentStatus,false);
    }

    public void setRegisteredForPush(boolean registeredForPush){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(pushRegistrationSentStatus, registeredForPush);
        editor.commit();
    }

    public String getDeviceId(){
        return preferences.getString(deviceId,null);
    }

    public void setDeviceId(String deviceIdValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(deviceId,deviceIdValue);
        editor.commit();
    }

    public String getUserMSISDN(){
        return  preferences.getString(msisdn,null);
    }

    public void setUserMSISDN(String msisdnValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(msisdn,msisdnValue);
        editor.commit();
    }

    public String getUserName(){
        return  preferences.getString(userName,null);
    }

    public void setUserName(String userNameValue){
        SharedPreferences.Editor editor=preferences.edit();
        // The name is trimmed before storing, which matches the trimmed comparison in
        // authenticateOffline.
        editor.putString(userName,userNameValue.trim());
        editor.commit();
    }

    /**
     * Succeeds only when both a name and a password are stored and the trimmed input name equals
     * the stored name exactly; for example, stored "ana" accepts input " ana " but rejects "Ana".
     */
    public boolean authenticateOffline(String userNameValue, String passwordValue){
        String userNameVal= preferences.getString(userName,null);
        String passwordval= preferences.getString(password,null);
        if (userNameVal==null || passwordval==null || !userNameValue.trim().equals(userNameVal)) {
            return false;
        }
        String candidate = passwordValue.trim();
        // A prefixed value is a hash, so the candidate is re-hashed with the salt and iteration
        // count taken from the stored string.
        if (passwordval.startsWith(PASSWORD_HASH_PREFIX)) {
            return matchesPassword(candidate, passwordval);
        }
        // Without the prefix the stored value is plain text; on an exact match setPassword
        // replaces it with a hash, so later logins take the hash path.
        if (candidate.equals(passwordval)) {
            setPassword(candidate);
            return true;
        }
        return false;

    }

    /**
     * encodePassword draws a new random salt each time, so saving the same password twice produces
     * two different stored strings.
     */
    public void setPassword(String passwordValue){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(password,encodePassword(passwordValue.trim()));
        editor.commit();

    }

    private static byte[] hashPassword(String passwordValue, byte[] salt, int iterations) {
        // A 256-bit key length makes the derived hash 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(passwordValue.toCharArray(), salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Checked security exceptions are rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        } finally {
            // Clears the char copy of the password held in the spec, whether hashing succeeds or
            // fails.
            spec.clearPassword();
        }
    }

    /**
     * Produces "pbkdf2$10000$" followed by the Base64 salt, "$" and the Base64 hash; the 16-byte
     * salt encodes to 24 characters and the 32-byte hash to 44.
     */
    private static String encodePassword(String passwordValue) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = hashPassword(passwordValue, salt, PASSWORD_HASH_ITERATIONS);
        // NO_WRAP keeps line breaks out of the Base64 text, and the Base64 alphabet has no "$", so
        // the three fields split apart cleanly later.
        return PASSWORD_HASH_PREFIX + PASSWORD_HASH_ITERATIONS + "$"
                + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    private static boolean matchesPassword(String passwordValue, String stored) {
        // The "$" is escaped because split takes a regular expression; a value such as
        // "pbkdf2$10000$s$h" yields the three parts "10000", "s" and "h".
        String[] parts = stored.substring(PASSWORD_HASH_PREFIX.length()).split("\\$");
        if (parts.length != 3) {
            return false;
        }
        try {
            int iterations = Integer.parseInt(parts[0]);
            byte[] salt = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
            // MessageDigest.isEqual compares the full arrays and returns false when their lengths
            // differ.
            return MessageDigest.isEqual(expected, hashPassword(passwordValue, salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String getPushRegistrationId(){
        // Unlike the identifier getters above, this one returns an empty string rather than null
        // when unset.
        return preferences.getString(pushRegistrationID,"");
    }

    public void setPushRegistrationId(String regid){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(pushRegistrationID, regid);
        editor.commit();
    }

    /**
     * Reads any key in the same file, so the named keys above can also be read, or overwritten by
     * setDataForKey.
     */
    public String getDataForKey(String key){
        return preferences.getString(key,"");
    }

    public void setDataForKey(String key, String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getGPSData(){
        // Wraps the accumulated fragments in gps tags; with nothing stored it returns
        // "<gps></gps>".
        return "<gps>"+preferences.getString(gpsData,"")+"</gps>";
    }

    /**
     * Appends to the stored text instead of replacing it, with no separator; saving "<a/>" and
     * then "<b/>" makes getGPSData return "<gps><a/><b/></gps>".
     */
    public void setGPSData(String value){
        String prevValue=preferences.getString(gpsData,"");
        StringBuffer sb=new StringBuffer(prevValue);
        sb.append(value);
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(gpsData, sb.toString());
        editor.commit();
    }

    public void clearGPSData(){
        SharedPreferences.Editor editor=preferences.edit();
        // Stores an empty string rather than removing the key; getGPSData gives the same result
        // either way.
        editor.putString(gpsData, "");
        editor.commit();
    }

    public String getImei() {
        return preferences.getString(imei,"");
    }

    public void setImei(String value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(imei, value);
        editor.commit();
    }

    public String getImsi() {
        return preferences.getString(imsi,"");
    }

    public void setImsi(String value) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(imsi, value);
        editor.commit();
    }

    public String getSchemaVersion(){
        return preferences.getString(schemaVersion, "1.0");
    }

    public void setSchemaVersion(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(schemaVersion, value);
        editor.commit();
    }

    public String getUserLoginKey(){
        return preferences.getString(userLoginKey, "");
    }

    public void setUserLoginKey(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(userLoginKey, value);
        editor.commit();
    }

    public boolean isEnableRegistration(){
        return preferences.getBoolean(enableRegistration, false);
    }

    public void setEnableRegistration(boolean enable){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(enableRegistration, enable);
        editor.commit();
    }

    public boolean isRegistrationComplete(){
        return preferences.getBoolean(registrationComplete, false);
    }

    public void setRegistrationComplete(boolean status){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(registrationComplete, status);
        editor.commit();
    }

    public String getHomeScreenID(){
        return preferences.getString(homeScreenID, "");
    }

    public void setHomeScreenID(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(homeScreenID, value);
        editor.commit();
    }


    public String getRegistrationWorkflowID(){
        return preferences.getString(registrationWorkflowID, "");
    }

    public void setRegistrationWorkflowID(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(registrationWorkflowID, value);
        editor.commit();
    }

    public String getFormSubmissionUrl(){
        // Default is built from InfoUtil.getServiceBaseUrl on each call and is not saved.
        return preferences.getString(formSubmissionUrl, InfoUtil.getServiceBaseUrl(context)+"/gobizmoservices/FormSubmit.svc/Submit");
    }

    public void setFormSubmissionUrl(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(formSubmissionUrl, value);
        editor.commit();
    }

    public String getImageSubmissionUrl(){
        return preferences.getString(imageSubmissionUrl, InfoUtil.getBaseUrl(context)+"/Handlers/ImageApi.ashx");
    }

    public void setImageSubmissionUrl(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(imageSubmissionUrl, value);
        editor.commit();
    }

    public String getSyncUrl(){
        return preferences.getString(syncUrl, InfoUtil.getBaseUrl(context)+"/Handlers/DataSourceHandler.ashx");
    }

    public void setSyncUrl(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(syncUrl, value);
        editor.commit();
    }

    public boolean iSLoggedIn(){
        return preferences.getBoolean(loggedIn, false);
    }

    public void setLoggedIn(boolean status){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(loggedIn, status);
        editor.commit();
    }

    public String getLastLoadedScreen(){
        return preferences.getString(lastLoadedScreen, "");
    }

    public void setLastLoadedScreen(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(lastLoadedScreen, value);
        editor.commit();
    }

    public String getNotificationDatasource(){
        return preferences.getString(notificationDatasource, "");
    }

    public void setNotificationDatasource(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(notificationDatasource, value);
        editor.commit();
    }


    public boolean isSchemaSaved(){
        return preferences.getBoolean(schemaSaved, false);
    }

    public void setSchemaSaved(boolean status){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(schemaSaved, status);
        editor.commit();
    }

    /**
     * Returns null when unset, unlike most string getters here, which fall back to an empty string
     * or a literal.
     */
    public String getStorageFolderPath() { return preferences.getString(storageFolderPath,null); }

    public void setStorageFolderPath(String path) {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(storageFolderPath, path);
        editor.commit();
    }

    public String getGcmTokenUrl(){
        // Default is built from InfoUtil.getBaseUrl on each call until a value is set.
        return preferences.getString(GcmTokenUrl, InfoUtil.getBaseUrl(context)+"/Handlers/DeviceRegistration.ashx");
    }

    public void setGcmTokenUrl(String value){
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(GcmTokenUrl, value);
        editor.commit();
    }

}
