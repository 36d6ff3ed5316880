package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.server.ServerEnvironment;
import com.brilerio.qtecg.server.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.AppUtils;

import settings.Prefs;

/**
 * The signed-in user's session, kept in SharedPreferences: the remembered e-mail (kept across a
 * logout, so the form is pre-filled and another account asks for a switch), the user's name,
 * account type, date-of-birth mode and permissions, and the server endpoint that the app uses.
 */
public class SessionManager {
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_ACCOUNT_TYPE = "accountType";
    private static final String KEY_DOB_MODE = "dobMode";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_LOGIN_ENDPOINT = "loginEndpoint";

    private final Context context;
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    /**
     * The endpoint in use is remembered with the e-mail: it is the login endpoint of that account.
     */
    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email)
                .putString(KEY_LOGIN_ENDPOINT, email == null ? null : getEndpoint()).apply();
    }

    /** The e-mail is the id that the session keeps for its user. */
    public String getUserId() {
        return getEmail();
    }

    public String getName() {
        return prefs.getString(KEY_NAME, null);
    }

    public String getUserName() {
        return getName();
    }

    public String getAccountName() {
        return getName();
    }

    public void setName(String name) {
        prefs.edit().putString(KEY_NAME, name).apply();
    }

    public void setAccountType(int accountType) {
        prefs.edit().putInt(KEY_ACCOUNT_TYPE, accountType).apply();
    }

    public boolean isPatient() {
        return prefs.getInt(KEY_ACCOUNT_TYPE, User.ACCOUNT_TYPE_NORMAL) == User.ACCOUNT_TYPE_PATIENT;
    }

    public boolean isPatientMode() {
        return isPatient();
    }

    /** An EMS account records guests: new patients are pre-filled. */
    public boolean isGuestMode() {
        return prefs.getInt(KEY_ACCOUNT_TYPE, User.ACCOUNT_TYPE_NORMAL) == User.ACCOUNT_TYPE_EMS;
    }

    public void setDobSettings(int dobMode) {
        prefs.edit().putInt(KEY_DOB_MODE, dobMode).apply();
    }

    public int getDobMode() {
        return prefs.getInt(KEY_DOB_MODE, User.DOB_SETTINGS_YMD);
    }

    public void setPermissions(List<String> permissions) {
        prefs.edit().putStringSet(KEY_PERMISSIONS,
                permissions == null ? null : new HashSet<>(permissions)).apply();
    }

    public List<String> getPermissions() {
        Set<String> permissions = prefs.getStringSet(KEY_PERMISSIONS, null);
        return permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
    }

    /** The base URL of the server in use, as AppApplication.setAppDomain stores it. */
    public String getEndpoint() {
        String endpoint = Prefs.getString(context, AppApplication.KEY_ENDPOINT);
        return endpoint == null ? AppUtils.getApiBaseUrl() : endpoint;
    }

    /** The endpoint that the remembered e-mail signed in at or was last confirmed for, else the one in use. */
    public String getLoginEndpoint() {
        return prefs.getString(KEY_LOGIN_ENDPOINT, getEndpoint());
    }

    /** The endpoint settings: the environment chosen in the endpoint dialog. */
    public ServerEnvironment getSettings() {
        ServerEnvironment environment = ServerEnvironment.fromLabel(
                Prefs.getString(context, AppApplication.KEY_SERVER_ENVIRONMENT));
        return environment == null ? ServerEnvironment.DEFAULT : environment;
    }

    /** Points the app at the stored endpoint, as the given environment. */
    public void applySettings(ServerEnvironment environment) {
        AppApplication.instance.setAppDomain(getEndpoint(), environment);
    }

    /** The patient-profile setting of the user: the date-of-birth mode. */
    public void clearProfile() {
        prefs.edit().remove(KEY_DOB_MODE).apply();
    }

    /** The signed-in user's name, account type and permissions; the remembered e-mail stays. */
    public void clearSession() {
        prefs.edit().remove(KEY_NAME).remove(KEY_ACCOUNT_TYPE).remove(KEY_PERMISSIONS).apply();
    }
}
