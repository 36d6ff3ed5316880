/*
 * Holds three shared HTTP clients and builds every endpoint URL from one static domain, so all
 * instances and static callers see whichever domain was set last. Foreground calls go through
 * client, upload worker calls through backgroundClient, and blocking polls through syncClient.
 * setAuthorization must run before authenticated requests so that all three clients carry the
 * header. The URL getters only join paths onto the domain and send nothing.
 */
package com.brilerio.qtecg.server;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * The app's HTTP layer: one client for foreground calls, one for the upload worker and a
 * synchronous one for polling. Every URL is built from the domain of the endpoint setting.
 */
public class ServerClient {
    /**
     * Two client id and secret pairs, one for the app and one for the device, reached only through
     * the getters below.
     */
    private static final String APP_CLIENT_ID = "qtecg-android";
    private static final String APP_CLIENT_SECRET = "qtecg-android-secret";
    private static final String DEVICE_CLIENT_ID = "qtecg-device";
    private static final String DEVICE_CLIENT_SECRET = "qtecg-device-secret";

    private static final AsyncHttpClient client = new AsyncHttpClient();
    private static final AsyncHttpClient backgroundClient = new AsyncHttpClient();
    private static final SyncHttpClient syncClient = new SyncHttpClient();

    /**
     * Static and shared: constructing a ServerClient or calling setDomain changes the base of
     * every URL, including those built by the static getters.
     */
    private static String domain;

    public ServerClient(String domain) {
        setDomain(domain);
    }

    public void setDomain(String domain) {
        ServerClient.domain = domain.endsWith("/") ? domain : domain + "/";
    }

    /**
     * Returns the app client secret whatever domain is set.
     */
    public String getSecretForCurrentDomain() {
        return APP_CLIENT_SECRET;
    }

    public static String getAppClientId() {
        return APP_CLIENT_ID;
    }

    public static String getDeviceClientId() {
        return DEVICE_CLIENT_ID;
    }

    public static String getDeviceClientSecret() {
        return DEVICE_CLIENT_SECRET;
    }

    /**
     * Builds the header from the type and the access token, e.g. type "Bearer" and token "abc"
     * give "Bearer abc".
     */
    public static void setToken(Token token) {
        setAuthorization(token.getToken_type() + " " + token.getAccess_token());
    }

    /**
     * The same value is set on all three clients so that foreground calls, worker uploads and
     * polls authenticate alike.
     */
    public static void setAuthorization(String authorization) {
        client.addHeader("Authorization", authorization);
        backgroundClient.addHeader("Authorization", authorization);
        syncClient.addHeader("Authorization", authorization);
    }

    /**
     * Both token getters return the same URL.
     */
    public static String getTokenUrl() {
        return domain + "oauth/token";
    }

    public static String getOauthTokenUrl() {
        return domain + "oauth/token";
    }

    /**
     * The query is appended after "?" as given, so callers must pass it already encoded and
     * without a leading "?".
     */
    public static String getLocationUrl(String query) {
        return domain + "api/location?" + query;
    }

    public static String getConfigurationsUrl(String query) {
        return domain + "api/configurations?" + query;
    }

    public String getUserUrl() {
        return domain + "api/user";
    }

    public String getLoginUrl() {
        return domain + "api/login";
    }

    public String getAnalysisUrl() {
        return domain + "api/analysis";
    }

    public String getDatapackUrl() {
        return domain + "api/datapack";
    }

    /**
     * The list and single patient URLs are identical; getPatientInfoUpdateUrl appends the id, e.g.
     * "42" gives "api/patients/42".
     */
    public String getPatientInfoListUrl() {
        return domain + "api/patients";
    }

    public String getPatientInfoUrl() {
        return domain + "api/patients";
    }

    public String getPatientInfoUpdateUrl(String id) {
        return domain + "api/patients/" + id;
    }

    public String getNotesUrl() {
        return domain + "api/notes";
    }

    public String getSelectionsUrl() {
        return domain + "api/selections";
    }

    public String getExistenceUrl(String query) {
        return domain + "api/existence?" + query;
    }

    /**
     * The report URLs put the sid from the upload answer into the path.
     */
    public String getPdfUrlForSid(String sid) {
        return domain + "api/reports/" + sid + "/pdf";
    }

    public String getResultsUrl(String sid) {
        return domain + "api/reports/" + sid + "/results";
    }

    public static RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.get(url, params, handler);
    }

    public static RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.post(url, params, handler);
    }

    public static RequestHandle put(String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.put(url, params, handler);
    }

    /**
     * Sent through the foreground client, exactly like post.
     */
    public static RequestHandle postAuth(String url, RequestParams params, ResponseHandlerInterface handler) {
        return client.post(url, params, handler);
    }

    /**
     * Background calls use their own client instance, apart from the one the screens use.
     */
    public static RequestHandle getBackground(String url, RequestParams params, ResponseHandlerInterface handler) {
        return backgroundClient.get(url, params, handler);
    }

    public static RequestHandle postBackground(String url, RequestParams params, ResponseHandlerInterface handler) {
        return backgroundClient.post(url, params, handler);
    }

    /**
     * Sends the params and the file as one multipart form, the file under "file".
     */
    public static RequestHandle postBackgroundFile(String url, RequestParams params, File file, ResponseHandlerInterface handler) {
        // Attaching the file fails at once when it does not exist; the handler then gets a failure
        // with status 0 and no headers or body, and the caller gets null instead of a request
        // handle.
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
            handler.sendFailureMessage(0, null, null, e);
            return null;
        }
        return backgroundClient.post(url, params, handler);
    }

    /**
     * Returns once the handler has been called.
     */
    public static RequestHandle syncGet(String url, String accept, RequestParams params, ResponseHandlerInterface handler) {
        // The Accept header goes with this request only and is not stored on the client; the call
        // blocks the calling thread until the handler has run.
        return syncClient.get(null, url, new Header[]{new BasicHeader("Accept", accept)}, params, handler);
    }
}
