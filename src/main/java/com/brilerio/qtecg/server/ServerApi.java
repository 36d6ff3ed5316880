/*
 * Wraps the app's server calls: OAuth token requests, the login chain, user lookup, location and
 * configuration lookup, patient create, update and list, measurement and long-term-record uploads,
 * notes, selections and report download. Each public method builds RequestParams, sends them
 * through static ServerClient helpers with URLs from the shared ServerClient instance, and answers
 * from loopj handlers that parse JSON with Gson and report back by broadcast Intents or by calling
 * listener interfaces the Context must implement. The login chain runs authenticateLocation,
 * fetchLocation, authenticateLogin, fetchUser and sometimes completeLogin, each started from the
 * previous step's success callback. The refreshAnd* methods trade a stored refresh token for a new
 * access token before the real request, and the *InBackground methods take an explicit access
 * token plus a caller-supplied handler, so the caller owns their outcome.
 */
package com.brilerio.qtecg.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brilerio.qtecg.AppApplication;
import com.brilerio.qtecg.accounts.GenericAccountService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.file.JsonFileData;
import com.brilerio.qtecg.profile.Patient;
import com.brilerio.qtecg.profile.Patients;

import app.storage.FileCacheManager;
import app.storage.FilePair;
import app.util.BackgroundTask;
import app.util.Log2;
import app.util.NetworkUtils;

import app.files.FileUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import settings.Prefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

public class ServerApi {
    private static final String TAG = "h";

    /**
     * The Context is also the callback target: handleFailure, handleLoginFailure and
     * uploadLongTermRecord cast it to RefreshListener, ProgressListener or MessageListener, so it
     * must implement every interface its calls reach, or a ClassCastException is thrown.
     */
    private final Context context;
    /**
     * Shared instance taken from AppApplication; its current domain picks the URLs and the client
     * secret, and authenticateLogin can change that domain for every later lookup made through it.
     */
    private ServerClient api;

    public ServerApi(Context context) {
        this.context = context;
        this.api = AppApplication.serverClient;
    }

    /**
     * Maps a failed request's status to the app's reaction, then logs status, body, error and each
     * header. 401 makes the Context refresh and broadcasts an auth-completed Intent with authType
     * 3; 404 broadcasts resource-not-exists and reports messageId; 422 only broadcasts, with no
     * progress message; any other code only reports messageId through ProgressListener.
     */
    private void handleFailure(int messageId, String method, int statusCode, Header[] headers, String responseString, Throwable throwable) {
        if (statusCode == 401) {
            ((RefreshListener) context).onRefresh();
            // session login expired
            Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
            intent.putExtra("authType", 3);
            context.sendBroadcast(intent);
        } else if (statusCode == 404) {
            // resource not exists
            Intent intent = new Intent("com.brilerio.qtecg.ACTION_RESOURCE_NOT_EXISTS");
            context.sendBroadcast(intent);
            ((ProgressListener) context).onProgress(messageId);
        } else if (statusCode == 422) {
            Intent intent = new Intent("com.brilerio.qtecg.ACTION_UNPROCESSABLE_ENTITY");
            context.sendBroadcast(intent);
        } else {
            ((ProgressListener) context).onProgress(messageId);
        }

        Log2.debug(TAG, method + ".error.statusCode:" + statusCode + ", responseString:" + responseString + ", Throwable:" + throwable);

        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            Log2.debug(TAG, method + ".error.header:" + header.getName() + ", " + header.getValue());
        }
    }

    /**
     * Reports a failed auth-related request. The authType 2 broadcast goes out for every status; a
     * long Toast then picks its text by status: 400 shows the login-failed text, 401 also asks the
     * Context to refresh and shows session-expired, and anything else shows the generic server
     * error. Logging matches handleFailure.
     */
    private void handleLoginFailure(String method, int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
        intent.putExtra("authType", 2);
        context.sendBroadcast(intent);

        String msg = null;
        if (statusCode == 400) {
            msg = context.getString(R.string.login_failed_message);

        } else if (statusCode == 401) {
            // token expired
            ((RefreshListener) context).onRefresh();
            msg = context.getString(R.string.error_session_expired_message);

        } else {
            msg = context.getString(R.string.server_error);
        }

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

        Log2.debug(TAG, method + ".error.statusCode:" + statusCode + ", responseString:" + responseString + ", Throwable:" + throwable);

        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            Log2.debug(TAG, method + ".error.header:" + header.getName() + ", " + header.getValue());
        }
    }

    /**
     * Parses a token response and, if it parses, broadcasts it with authType 4 before installing
     * it in ServerClient for later requests. A parse failure returns early after parseResponse has
     * already reported server_error, so nothing is broadcast and setToken is not called.
     */
    private void saveToken(String method, String responseString) {
        Token token = parseResponse(method, responseString, Token.class);
        if (token == null) return;

        Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
        intent.putExtra("authType", 4);
        intent.putExtra("authToken", token);
        context.sendBroadcast(intent);

        ServerClient.setToken(token);
    }
    /**
     * Records which user owns this device: writes a map with uid and updateTime under
     * registrationDevice/ followed by the token stored in Prefs under KEY_FCM_TOKEN, in the
     * realtime database.
     */
    private  void registerDevice(String userId){
        String fcm_token = Prefs.getString(context,"KEY_FCM_TOKEN");
        Log.d(TAG, "fcmToken : "+fcm_token+" "+"REALTIME_DATABASE_URL:"+"https://YOUR-PROJECT-ID-default-rtdb.firebaseio.com/");
        final FirebaseDatabase database = FirebaseDatabase.getInstance("https://YOUR-PROJECT-ID-default-rtdb.firebaseio.com/");
        final DatabaseReference myRef = database.getReference().child("registrationDevice/"+fcm_token);
        HashMap<String,Object> map = new HashMap<>();
        map.put("uid",userId);
        Date date = new Date();
        // updateTime is stored in whole seconds; integer division drops the milliseconds, so
        // 12,345,678 ms becomes 12,345.
        map.put("updateTime",date.getTime() / 1000);
        Log.d(TAG,"fcmToken updateTime : " + date.getTime());
        Log.d(TAG,"fcmToken uid : "+ userId);
        // setValue replaces whatever is stored at this path, so the same device logging in as
        // another user is re-pointed to the new uid.
        myRef.setValue(map);

        // Read from the database
        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Deserializes the body with a fresh Gson instance. On malformed JSON it reports messageId
     * through ProgressListener, logs the parse message and returns null, so each caller only needs
     * a null check to stop its own flow.
     */
    private <T> T parseResponseWithError(int messageId, String method, String responseString, Class<T> clazz) {
        Gson parser = new GsonBuilder().create();
        try {
            return parser.fromJson(responseString, clazz);
        } catch (JsonSyntaxException e) {
            ((ProgressListener) context).onProgress(messageId);

            Log2.debug(TAG, method + ", parse error:" + e.getMessage());

            return null;
        }
    }

    /**
     * Same as parseResponseWithError with the generic server_error message; every parse in this
     * class except the one in getPatients goes through here.
     */
    private <T> T parseResponse(String method, String responseString, Class<T> clazz) {
        return parseResponseWithError(R.string.server_error, method, responseString, clazz);
    }

    /**
     * Returns the last path segment of the filename= parameter in a Content-Disposition header, or
     * defaultFileName when headers are null, no parameter matches, decoding fails, or the name is
     * empty, '.' or '..'. Example: attachment; filename="r%2Fabc.pdf" splits on ';', the second
     * part loses its 9-character prefix and its quotes to give r%2Fabc.pdf, decodes to r/abc.pdf,
     * and File.getName yields abc.pdf.
     */
    private static String getFileNameFromHeaders(Header[] headers, String defaultFileName) {
        if (headers == null) {
            return defaultFileName;
        }

        String fileName = defaultFileName;
        for (Header h : headers) {

            // Header names are compared case-sensitively, so only this exact spelling is read;
            // when several parts or headers match, the last one processed wins.
            if (h.getName().equals("Content-Disposition")) {
                // for getting fileName
                Log2.verbose(TAG, "getHeaderFileName Content-Disposition:" + h.getName() + "/" + h.getValue());
                String[] datas = h.getValue().split(";");
                for (String data : datas) {
                    data = data.trim();
                    // A filename*= parameter does not contain the substring filename= and is
                    // skipped.
                    if (data.contains("filename=")) {
                        data = data.substring(data.indexOf("filename=") + 9).replace("\"", "");
                        try {
                            // URLDecoder also turns '+' into a space, so a+b.pdf becomes "a
                            // b.pdf".
                            String decoded = URLDecoder.decode(data, "UTF-8");
                            // Keeping only the final segment drops any directory parts sent by the
                            // server, so a/b/c.pdf becomes c.pdf.
                            String name = new File(decoded).getName();
                            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                                fileName = defaultFileName;
                            } else {
                                fileName = name;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            fileName = defaultFileName;
                        }
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * Form body for an OAuth refresh_token grant. The secret comes from api's current domain, so
     * it follows any domain set earlier by authenticateLogin.
     */
    private RequestParams buildRefreshParams(String refreshToken) {
        RequestParams params = new RequestParams();
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        params.put("client_id", ServerClient.getAppClientId());
        params.put("client_secret", api.getSecretForCurrentDomain());

        return params;
    }

    /**
     * Second login step, called from authenticateLogin's success once the token is installed; it
     * sends the same loginParams, which by then carry the password-grant fields. EMS accounts
     * continue to completeLogin; others register the device and finish with an authType 1
     * broadcast carrying the user and token. A body that doesn't parse stops the chain after the
     * server_error report.
     */
    public void fetchUser(RequestParams loginParams, final Token token) {
        Log2.verbose(TAG, "getUser.start");
        ServerClient.get(api.getUserUrl(), loginParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final User user = parseResponse("getUser", responseString, User.class);
                if (user == null) return;

                // EMS accounts take a second login call whose response supplies the token, and
                // registerDevice is not called on that path.
                if (user.getAccount_type() == User.ACCOUNT_TYPE_EMS) {
                    // login again for getting token and user object
                    completeLogin(loginParams, token, user);
                    return;
                }

                Log2.verbose(TAG, "getUser.userid:" + user.getId());
                // Registration runs before the broadcast; the database write it starts is
                // asynchronous and its outcome is not awaited here.
                registerDevice(user.getId());

                // for standard account system
                Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
                intent.putExtra("authType", 1);
                intent.putExtra("authUser", user);
                intent.putExtra("authToken", token);
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("getUser", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Looks up a location id and uses the returned text as the server domain for
     * authenticateLogin; authenticateLocation calls it once a device token is installed. A null or
     * empty id returns without any broadcast or callback.
     */
    public void fetchLocation(final String locationId, final RequestParams params) {
        Log2.verbose(TAG, "location.start:" + locationId);
        if(locationId == null || locationId.isEmpty()) return;

        ServerClient.get(ServerClient.getLocationUrl(locationId), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final TextSource location = parseResponse("location", responseString, TextSource.class);
                if (location == null) return;

                authenticateLogin(location.getText(), params);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cancel broadcast goes out for every failure status, before handleFailure
                // adds its own status-specific reaction.
                context.sendBroadcast(new Intent("com.brilerio.qtecg.ACTION_CONFIGURATION_CANCEL"));
                handleFailure(R.string.server_error, "location", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Posts the login parameters to the login URL and ends the login with an authType 1 broadcast.
     * fetchUser calls it for EMS accounts with fetchedUser set; when fetchedUser is null, the
     * response's user is used instead.
     */
    public void completeLogin(final RequestParams loginParams, final Token token, final User fetchedUser) {
        Log2.verbose(TAG, "login.start");
        ServerClient.post(api.getLoginUrl(), loginParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                LoginObject loginObject = parseResponse("login", responseString, LoginObject.class);
                // If the body doesn't parse, the login still completes with the user and token
                // passed in, after parseResponse has already reported server_error.
                if(loginObject == null) {
                    Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
                    intent.putExtra("authType", 1);
                    intent.putExtra("authUser", fetchedUser);
                    intent.putExtra("authToken", token);
                    context.sendBroadcast(intent);
                    return;
                }

                User user = fetchedUser;
                if(user == null) {
                    user = loginObject.getUser();
                }

                // This local shadows the token parameter, so from here the response's token is
                // installed and broadcast in place of the one from authenticateLogin.
                Token token = loginObject.getToken();

                ServerClient.setToken(token);

                Log2.verbose(TAG, "login.userid:" + user.getId());

                Intent intent = new Intent("com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED");
                intent.putExtra("authType", 1);
                intent.putExtra("authUser", user);
                intent.putExtra("authToken", loginObject.getToken());
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 400 here is passed on as 401, so the Context refreshes and the session-expired
                // text appears instead of the login-failed text.
                if (statusCode == 400) {
                    handleLoginFailure("login", 401, headers, responseString, throwable);
                } else {
                    handleLoginFailure("login", statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    /**
     * Uploads one measurement file as multipart field file, adding patient_ie_id when a patient id
     * is given. On success AnalysisTask parses the reply, writes the returned sid into the same
     * file and broadcasts it; on failure the file is copied to the backup directory unless backups
     * are disabled or no directory is returned, then server_error is reported.
     */
    public void uploadMeasurementFile(final File file, final String patientId) {
        Log2.verbose(TAG, "measurementAnalysis.start," + patientId);

        RequestParams params = new RequestParams();
        // If the file can't be opened, the patient id put is skipped too because it comes after,
        // and the post is still sent with the params set so far.
        try {
            params.put("file", file);
            if (!TextUtils.isEmpty(patientId)) {
                params.put("patient_ie_id", patientId);
            }
        } catch (FileNotFoundException e) {
            Log2.debug(TAG, "measurementAnalysis.FileNotFoundException exception");
            e.printStackTrace();
        }

        ServerClient.post(api.getAnalysisUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                new AnalysisTask("measurementAnalysis", responseString, file).execute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(!FileUtils.isBackupDisabled(context)) {
                    File listFile = FileUtils.getBackupDir(context);
                    if (listFile != null) {
                        FileCacheManager.copyFile(listFile, file);
                    }
                }
                handleFailure(R.string.server_error, "measurementAnalysis", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Uploads the gzip file of a record pair through postBackgroundFile; success is only logged.
     * On failure the pair's JSON file, not the gzip, is copied to backup when allowed, and the
     * Context shows server_error_record_upload with that JSON file's name through MessageListener.
     */
    public void uploadLongTermRecord(final FilePair filePair, final String patientId) {

        Log2.verbose(TAG,   "measurementAnalysis.LongTermRecord.start,"+patientId+","+filePair.getGzipFile().getName());

        RequestParams params = new RequestParams();
        // The file goes to postBackgroundFile separately, so params hold only the optional patient
        // id.
        if (!TextUtils.isEmpty(patientId)) {
            params.put("patient_ie_id", patientId);
        }

        ServerClient.postBackgroundFile(api.getDatapackUrl(), params, filePair.getGzipFile(), new
                TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log2.debug(TAG, "measurementAnalysis.LongTermRecord.post onSuccess, "+statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Log2.debug(TAG, "measurementAnalysis.LongTermRecord.post onFailure, "+statusCode + ", " + FileUtils.isBackupDisabled(context));

                if (!FileUtils.isBackupDisabled(context)) {
                    File listFile = FileUtils.getBackupDir(context);
                    if (listFile != null) {
                        FileCacheManager.copyFile(listFile, filePair.getJsonFile());
                    }
                }

                ((MessageListener) context).onMessage(R.string.server_error_record_upload, filePair.getJsonFile().getName());
            }
        });
    }

    /**
     * Entry point for creating a patient. Offline it broadcasts a false creation status at once.
     * With no stored refresh token it calls createPatient with whatever token ServerClient holds;
     * otherwise it first refreshes and creates the patient from the refresh's success callback.
     */
    public void refreshAndCreatePatient(final Patient patient) {
        if (!NetworkUtils.isConnected(context)) {
            // just finish when no network
            Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED");
            intent.putExtra("PATIENT_CREATION_STATUS", false);
            context.sendBroadcast(intent);
            return;
        }

        String refreshToken = GenericAccountService.getRefreshToken(context);

        if (TextUtils.isEmpty(refreshToken)) {
            // for patient without refresh token
            createPatient(patient);
            return;
        }

        Log2.verbose(TAG, "refreshToken.start");
        ServerClient.postAuth(ServerClient.getTokenUrl(), buildRefreshParams(refreshToken), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // createPatient runs whether or not saveToken parsed a token; only a failed
                // refresh request stops the chain, through handleLoginFailure.
                saveToken("createPatient", responseString);

                createPatient(patient);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("createPatient", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Same refresh-then-call order as refreshAndCreatePatient, but without the network check, so
     * offline it goes straight to the request.
     */
    public void refreshAndGetPatients() {
        String refreshToken = GenericAccountService.getRefreshToken(context);

        if (TextUtils.isEmpty(refreshToken)) {
            // for patients without refresh token
            getPatients();
            return;
        }

        Log2.verbose(TAG, "refreshTokengetPatients.start");
        ServerClient.postAuth(ServerClient.getTokenUrl(), buildRefreshParams(refreshToken), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveToken("getPatients", responseString);

                getPatients();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("getPatients", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Refreshes first when a refresh token is stored, then passes sid and both flags unchanged to
     * getReport.
     */
    public void refreshAndGetReport(final String sid, final boolean share, final boolean ignoreHeaderName) {
        String refreshToken = GenericAccountService.getRefreshToken(context);

        if (TextUtils.isEmpty(refreshToken)) {
            // for patients without refresh token
            getReport(sid, share, ignoreHeaderName);
            return;
        }

        Log2.verbose(TAG, "refreshToken.start");
        ServerClient.postAuth(ServerClient.getTokenUrl(), buildRefreshParams(refreshToken), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveToken("getReport", responseString);

                getReport(sid, share, ignoreHeaderName);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("getReport", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Refreshes when possible, then sends either the whole pair as a long-term record when upload
     * is true, or only its gzip file through uploadMeasurementFile when upload is false.
     */
    public void refreshAndUploadMeasurement(final FilePair filePair,final String patientId, final boolean upload) {
        String refreshToken = GenericAccountService.getRefreshToken(context);

        if (TextUtils.isEmpty(refreshToken)) {
            // for patients without refresh token
            Log2.verbose(TAG, "Empty refreshToken");
            if(upload) {
                uploadLongTermRecord(filePair,patientId);
            }
            else {
                uploadMeasurementFile(filePair.getGzipFile(), patientId);
            }
            return;
        }

        Log2.verbose(TAG, "refreshToken.start");
        ServerClient.postAuth(ServerClient.getTokenUrl(), buildRefreshParams(refreshToken), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveToken("measurementAnalysis.refresh", responseString);

                if(upload) {
                    uploadLongTermRecord(filePair,patientId);
                }
                else {
                    uploadMeasurementFile(filePair.getGzipFile(), patientId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("measurementAnalysis.refresh", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Stand-alone refresh: the caller's params must already hold refresh_token; the grant and
     * client fields are added into that same object, and a successful reply is broadcast and
     * installed through saveToken.
     */
    public void refreshToken(RequestParams params) {
        Log2.verbose(TAG, "refreshToken.start");

        params.put("grant_type", "refresh_token");
        params.put("client_id", ServerClient.getAppClientId());
        params.put("client_secret", api.getSecretForCurrentDomain());
        ServerClient.postAuth(ServerClient.getTokenUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveToken("refreshToken", responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("refreshToken", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Mirror of refreshAndCreatePatient for updates, broadcasting a false PATIENT_UPDATE_STATUS
     * when offline.
     */
    public void refreshAndUpdatePatient(final Patient patient) {
        if (!NetworkUtils.isConnected(context)) {
            // just finish when no network
            Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED");
            intent.putExtra("PATIENT_UPDATE_STATUS", false);
            context.sendBroadcast(intent);
            return;
        }

        String refreshToken = GenericAccountService.getRefreshToken(context);

        if (TextUtils.isEmpty(refreshToken)) {
            // for patient without refresh token
            updatePatient(patient);
            return;
        }

        Log2.verbose(TAG, "refreshToken.start");
        ServerClient.postAuth(ServerClient.getTokenUrl(), buildRefreshParams(refreshToken), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saveToken("updatePatient", responseString);

                updatePatient(patient);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("updatePatient", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Posts a note for a sid. Success is only logged; on any failure the note is saved in the
     * upload directory before note_server_error is reported, so it is kept locally.
     */
    public void postNote(final String sid, final String note) {
        Log2.verbose(TAG, "note.start");

        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("note", note);
        ServerClient.post(api.getNotesUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Response response = parseResponse("note", responseString, Response.class);
                if (response == null) return;

                Log2.verbose(TAG, "note.onSuccess:" + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                FileCacheManager.saveNote(FileUtils.getUploadDir(context), sid, note);

                handleFailure(R.string.note_server_error, "note", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * PUTs the patient's fields to the URL for its id and broadcasts ACTION_PATIENT_UPDATED with a
     * status; the field set matches createPatient.
     */
    public void updatePatient(final Patient patient) {
        Log2.verbose(TAG, "updatePatient.start");

        RequestParams params = new RequestParams();
        params.put("mrn", patient.getMrn());
        params.put("first_name", patient.getFirst_name());
        params.put("last_name", patient.getLast_name());
        params.put("dob", patient.getDob());
        params.put("gender", patient.getGender());
        params.put("size", patient.getSize());

        ServerClient.put(api.getPatientInfoUpdateUrl(patient.getId()), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A success needs a parsable id object; without one no update broadcast is sent,
                // only the server_error progress report.
                IdObject patientId = parseResponse("updatePatient", responseString, IdObject.class);
                if (patientId == null) return;

                Log2.verbose(TAG, "updatePatient.onSuccess:" + patientId.getId());

                Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED");
                intent.putExtra("PATIENT_UPDATE_STATUS", true);
                intent.putExtra("PATIENT_KEY", patientId.getId());
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_UPDATED");
                intent.putExtra("PATIENT_UPDATE_STATUS", false);

                // handle duplicate patient
                if (statusCode == 409) {
                    intent.putExtra("PATIENT_KEY", patient.getId());
                    intent.putExtra("DUPLICATE_PATIENT_KEY", true);
                }
                // The status broadcast always precedes handleFailure, so receivers get it even
                // when handleFailure also reacts to 401, 404 or 422.
                context.sendBroadcast(intent);

                handleFailure(R.string.update_patient_error, "updatePatient", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Only sid is sent; the selection value is used only on failure, saved in the upload directory
     * before selected_server_error is reported. Success does nothing beyond parsing.
     */
    public void postSelection(final String sid, final String selection) {
        Log2.verbose(TAG, "selection.start");

        RequestParams params = new RequestParams();
        params.put("sid", sid);

        ServerClient.post(api.getSelectionsUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Response response = parseResponse("selection", responseString, Response.class);
                if (response == null) return;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                FileCacheManager.saveSelection(FileUtils.getUploadDir(context), sid, selection);

                handleFailure(R.string.selected_server_error, "selection", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Gets a device-level token with the client_credentials grant from the OAuth token URL,
     * installs it, then fetches the configuration for locationId. A token that doesn't parse ends
     * the chain after the server_error report.
     */
    public void authenticateConfiguration(final String locationId) {
        Log2.verbose(TAG, "authConfiguration.start");

        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        params.put("client_id", ServerClient.getDeviceClientId());
        params.put("client_secret", ServerClient.getDeviceClientSecret());
        ServerClient.postAuth(ServerClient.getOauthTokenUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final Token token = parseResponse("authConfiguration", responseString, Token.class);
                if (token == null) return;

                ServerClient.setToken(token);

                fetchConfiguration(locationId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("authConfiguration", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Same client_credentials exchange as authenticateConfiguration, but continues to
     * fetchLocation and passes the user's login params along for the later password grant.
     */
    public void authenticateLocation(final String locationId, final RequestParams requestParams) {
        Log2.verbose(TAG, "authLocation.start");

        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        params.put("client_id", ServerClient.getDeviceClientId());
        params.put("client_secret", ServerClient.getDeviceClientSecret());
        ServerClient.postAuth(ServerClient.getOauthTokenUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final Token token = parseResponse("authLocation", responseString, Token.class);
                if (token == null) return;

                ServerClient.setToken(token);

                fetchLocation(locationId, requestParams);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("authLocation", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Password-grant login. A non-empty domain is set on api before the secret is read, so the
     * secret matches that domain; an empty one keeps the current domain. The grant fields go into
     * the caller's loginParams, which fetchUser and completeLogin reuse, and a parsed token is
     * installed before fetchUser runs.
     */
    public void authenticateLogin(String domain, final RequestParams loginParams) {
        Log2.verbose(TAG, "authLogin.start");

        if(!TextUtils.isEmpty(domain)) {
            api.setDomain(domain);
        }

        loginParams.put("grant_type", "password");
        loginParams.put("client_id", ServerClient.getAppClientId());
        loginParams.put("client_secret", api.getSecretForCurrentDomain());
        ServerClient.postAuth(ServerClient.getTokenUrl(), loginParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final Token token = parseResponse("authLogin", responseString, Token.class);
                if (token == null) return;

                ServerClient.setToken(token);

                // get user after login
                fetchUser(loginParams, token);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleLoginFailure("authLogin", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Asks the server whether the measurement described by a cached JSON file exists, using an
     * explicit access token and the caller's handler; the query string comes from the file's
     * parsed data.
     */
    public void checkExistenceInBackground(final String accessToken, File file, TextHttpResponseHandler handler) {
        Log2.verbose(TAG, "existence.background.start");

        JsonFileData jsonData = FileCacheManager.parseJsonFile(file, JsonFileData.class);
        if (jsonData == null) {
            // a file that is gone or does not parse fails as a request would
            handler.sendFailureMessage(0, null, null, new FileNotFoundException(file.getName()));
            return;
        }

        // The given token is set on ServerClient right before the request so this call goes out
        // with it.
        ServerClient.setAuthorization(accessToken);

        ServerClient.getBackground(api.getExistenceUrl(jsonData.getExistenceParameterString()), null, handler);
    }

    /**
     * Posts a JSON file to the datapack URL with the caller's token and handler; patient_ie_id is
     * added only when the already parsed data has a non-empty patient id, and a null jsonFileData
     * just omits it.
     */
    public void uploadJHexInBackground(final String accessToken, File jsonFile, JsonFileData jsonFileData, TextHttpResponseHandler handler) {
        String method = "measurementAnalysis.background.JHex.start";
        Log2.verbose(TAG, method);
        ServerClient.setAuthorization(accessToken);

        RequestParams params = new RequestParams();

        if (jsonFileData != null && !TextUtils.isEmpty(jsonFileData.getPatientId())) {
            params.put("patient_ie_id", jsonFileData.getPatientId());
            Log2.verbose(TAG, method + "," + jsonFileData.getPatientId());
        }
        ServerClient.postBackgroundFile(api.getDatapackUrl(), params, jsonFile, handler);
    }

    /**
     * Background variant of postNote: same params with the caller's token and handler, and no
     * local saving on failure; the handler decides what happens.
     */
    public void postNoteInBackground(final String accessToken, final String sid, final String note, TextHttpResponseHandler handler) {
        Log2.verbose(TAG, "note.start");
        ServerClient.setAuthorization(accessToken);

        RequestParams params = new RequestParams();
        params.put("sid", sid);
        params.put("note", note);
        ServerClient.postBackground(api.getNotesUrl(), params, handler);
    }

    /**
     * Background variant of postSelection; as there, only sid is sent.
     */
    public void postSelectionInBackground(final String accessToken, final String sid, TextHttpResponseHandler handler) {
        Log2.verbose(TAG, "selection.start");
        ServerClient.setAuthorization(accessToken);

        RequestParams params = new RequestParams();
        params.put("sid", sid);
        ServerClient.postBackground(api.getSelectionsUrl(), params, handler);
    }

    /**
     * Background variant of uploadMeasurementFile: the same file is parsed as JsonFileData only to
     * find its patient id, then uploaded as field file to the analysis URL.
     */
    public void uploadMeasurementInBackground(final String accessToken, File file, TextHttpResponseHandler handler) {
        String method = "measurementAnalysis.background.start";
        Log2.verbose(TAG, method);

        JsonFileData jsonFileData = FileCacheManager.parseJsonFile(file, JsonFileData.class);
        ServerClient.setAuthorization(accessToken);

        RequestParams params = new RequestParams();
        // As in uploadMeasurementFile, a file that can't be opened also skips the patient id, and
        // the post still goes out.
        try {
            params.put("file", file);

            if (jsonFileData != null && !TextUtils.isEmpty(jsonFileData.getPatientId())) {
                params.put("patient_ie_id", jsonFileData.getPatientId());
                Log2.verbose(TAG, method + "," + jsonFileData.getPatientId());
            }
        } catch (FileNotFoundException e) {
            Log2.debug(TAG, "measurementAnalysis.background.FileNotFoundException exception");
            e.printStackTrace();
        }

        ServerClient.postBackground(api.getAnalysisUrl(), params, handler);
    }

    /**
     * Last step after authenticateConfiguration: GETs the configuration for locationId and
     * broadcasts the parsed object under configuration.result. A null or empty id returns
     * silently, and a parse failure sends neither the result nor the cancel broadcast.
     */
    public void fetchConfiguration(final String locationId) {
        Log2.verbose(TAG, "configuration.start:" + locationId);
        if(locationId == null || locationId.isEmpty()) return;

        ServerClient.get(ServerClient.getConfigurationsUrl(locationId), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final ConfigurationObject configurationObject = parseResponse("configuration", responseString, ConfigurationObject.class);
                if (configurationObject == null) return;

                Intent intent = new Intent("com.brilerio.qtecg.ACTION_CONFIGURATION_RESULT_AVAILABLE");
                intent.putExtra("configuration.result", configurationObject);
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                context.sendBroadcast(new Intent("com.brilerio.qtecg.ACTION_CONFIGURATION_CANCEL"));
                handleFailure(R.string.server_error, "configuration", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * POSTs a new patient and broadcasts ACTION_PATIENT_CREATED with status true and the new id
     * from the response.
     */
    public void createPatient(final Patient patient) {
        Log2.verbose(TAG, "createPatient.start");

        RequestParams params = new RequestParams();
        params.put("mrn", patient.getMrn());
        params.put("first_name", patient.getFirst_name());
        params.put("last_name", patient.getLast_name());
        params.put("dob", patient.getDob());
        params.put("gender", patient.getGender());
        params.put("size", patient.getSize());

        ServerClient.post(api.getPatientInfoUrl(), params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                IdObject patientId = parseResponse("createPatient", responseString, IdObject.class);
                if (patientId == null) return;

                Log2.verbose(TAG, "createPatient.onSuccess:" + patientId.getId());

                Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED");
                intent.putExtra("PATIENT_CREATION_STATUS", true);
                intent.putExtra("PATIENT_KEY", patientId.getId());
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENT_CREATED");
                intent.putExtra("PATIENT_CREATION_STATUS", false);

                // handle duplicate patient
                if (statusCode == 409) {
                    // The 409 body is parsed as DuplicateResponse; only a non-empty id marks the
                    // broadcast as a duplicate, so a 409 without one reads as a plain failure. A
                    // non-JSON body also makes parseResponse report server_error before
                    // create_patient_error below.
                    DuplicateResponse duplicateResponse = parseResponse("createPatient", responseString, DuplicateResponse.class);
                    if (duplicateResponse != null && !TextUtils.isEmpty(duplicateResponse.getId())) {
                        intent.putExtra("PATIENT_KEY", duplicateResponse.getId());
                        intent.putExtra("DUPLICATE_PATIENT_KEY", true);
                    }
                }
                context.sendBroadcast(intent);

                handleFailure(R.string.create_patient_error, "createPatient", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * GETs the patient list and stores the raw body as patients/all_patients.json before parsing,
     * so the file is replaced even when the body then fails to parse, which is reported with
     * get_patients_error. The retrieval broadcast carries no extras.
     */
    public void getPatients() {
        Log2.verbose(TAG, "getPatients.start");
        ServerClient.get(api.getPatientInfoListUrl(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                FileCacheManager.saveFileToFilesDir(context, responseString, "patients/all_patients.json");

                final Patients patients = parseResponseWithError(R.string.get_patients_error, "getPatients", responseString, Patients.class);
                if (patients == null) return;

                Log2.verbose(TAG, "getPatients.patients size:" + patients.getSize());

                Intent intent = new Intent("com.brilerio.qtecg.file.ACTION_PATIENTS_RETRIEVAL");
                context.sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleFailure(R.string.server_error, "getPatients", statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Only starts ReportTask; the polling and the result broadcast happen there.
     */
    public void getReport(String sid, boolean share, boolean ignoreHeaderName) {
        new ReportTask(context, sid, share, ignoreHeaderName).execute();
    }

    /**
     * Handles a successful analysis upload: doInBackground parses the reply into analysisObject
     * and writes its sid into the uploaded file, then onPostExecute broadcasts the sid. The field
     * carries the result between the two steps, and a null there means no broadcast.
     */
    class AnalysisTask extends BackgroundTask<Void, Integer, Void> {
        private String method;
        private String responseString;
        private File jsonFile;
        AnalysisObject analysisObject;

        public AnalysisTask(String method, String responseString, File jsonFile) {
            this.method = method;
            this.responseString = responseString;
            this.jsonFile = jsonFile;
        }

        @Override
        protected Void doInBackground(Void unused) {

            analysisObject = parseResponse(method, responseString, AnalysisObject.class);

            if (analysisObject == null) return null;

            FileCacheManager.updateSidInJsonFile(jsonFile, analysisObject.getSid());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (analysisObject == null) return;

            Intent intent = new Intent("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_SID_AVAILABLE");
            intent.putExtra("analysis.sid", analysisObject.getSid());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Downloads the report for a sid by polling two URLs, the report file (PDF or image) and the
     * results JSON. doInBackground fills the fields below from handler callbacks; onPostExecute
     * turns them into files, FileProvider URIs and a broadcast, or into a handleFailure call.
     */
    class ReportTask extends BackgroundTask<Void, Void, byte[]> {

        /**
         * Shadows the outer context; getReport passes the same instance, and handleFailure still
         * uses the outer one.
         */
        private Context context;
        private String sid;
        private Boolean share;
        private boolean ignoreHeaderName;

        /**
         * Status, error and headers of the latest results-JSON call.
         */
        int statusCode;
        Throwable error;
        Header[] headers;

        /**
         * Body, status, error and headers of the latest report-file call; fileStatusCode stays 0
         * until a file callback runs.
         */
        byte[] fileByte = null;
        int fileStatusCode = 0;
        Throwable fileError = null;
        Header[] fileHeaders = null;

        String resultJson = "";

        /**
         * Set true only by the success callbacks and never reset; either one ends the polling
         * loop.
         */
        Boolean fileReady = false;
        Boolean resultReady = false;

        public ReportTask(Context context, String sid, boolean share, boolean ignoreHeaderName) {
            this.context = context;
            this.sid = sid;
            this.share = share;
            this.ignoreHeaderName = ignoreHeaderName;
        }

        @Override
        protected byte[] doInBackground(Void unused) {
            // loopj's handlers below need a looper on the thread that makes them
            if (Looper.myLooper() == null) Looper.prepare();
            String url = api.getPdfUrlForSid(sid);
            String jsonUrl = api.getResultsUrl(sid);
            Log2.verbose(TAG, "getReport.start");

            // accepted report content types
            String[] accept = {"application/pdf.*", "image/png.*", "image/jpeg.*"};

            // Attempt budget: the file is requested at most 10 times with a 5-second sleep after
            // each of the first nine misses, about 45 seconds of waiting before giving up.
            int time = 10;

            RequestHandle clientHandle = null;

            Log2.verbose(TAG, "PDFProcessTask doInBackground-1 " );

            // poll until the report file or the result json is ready
            while (!fileReady && !resultReady) {

                Log2.verbose(TAG, "PDFProcessTask doInBackground-2-0 ");
                time--;
                if (!fileReady) {

                    clientHandle = ServerClient.syncGet(url, accept[0], null, new BinaryHttpResponseHandler(accept) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            Log2.verbose(TAG, "PDFProcessTask doInBackground-2 onSuccess writeByteArrayToPDF ");
                            fileReady = true;
                            fileByte = binaryData;
                            fileStatusCode = statusCode;
                            fileHeaders = headers;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
                                              Throwable error) {
                            Log2.verbose(TAG, "PDFProcessTask onFailure "+statusCode+"\n"+error);
                            fileStatusCode = statusCode;
                            fileHeaders = headers;
                            fileError = error;
                        }
                    });

                    Log2.verbose(TAG, "PDFProcessTask doInBackground-2-2 check success "+fileReady );

                    try {
                        // fileReady is read right after syncGet returns, so this relies on the
                        // callback having run during that call.
                        if (!fileReady) {
                            if(time != 0) {
                                Thread.sleep(5000);
                            }
                            else {
                                break;
                            }
                            continue;
                        }
                        else {
                            Log2.verbose(TAG, "PDFProcessTask doInBackground-2-3 check success ");
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Only reached once fileReady is true, since every missed file pass above either
                // continues or breaks.
                if(!resultReady) {
                    clientHandle = ServerClient.syncGet(jsonUrl, "application/json", null, new TextHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String binaryData) {
                            Log2.verbose(TAG, "PDFProcessTask doInBackground-2-5 check success " + resultReady + "\n" + binaryData);

                            resultReady = true;
                            resultJson = binaryData;

                            ReportTask.this.statusCode = statusCode;
                            ReportTask.this.headers = headers;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable error) {
                            Log2.verbose(TAG, "PDFProcessTask doInBackground-2-5 check onFailure "+statusCode+"/"+error);
                            ReportTask.this.error = error;
                            ReportTask.this.statusCode = statusCode;
                            ReportTask.this.headers = headers;
                        }
                    });

                    Log2.verbose(TAG, "PDFProcessTask doInBackground-2-6 check success "+fileReady );

                    try {
                        if (!resultReady) {
                            Thread.sleep(5000);
                        }
                        else {
                            Log2.verbose(TAG, "PDFProcessTask doInBackground-2-7 check success ");
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }


            Log2.verbose(TAG, "PDFProcessTask doInBackground-3 " + clientHandle);
            // Returns the file bytes, or null if none arrived; onPostExecute reads the fields
            // rather than relying on this value alone.
            return fileByte;

        }

        @Override
        protected void onPostExecute(byte[] binaryData) {

            Log2.verbose(TAG, "PDFProcessTask onPostExecute-1");
            Intent intent = new Intent("com.brilerio.qtecg.analysis.ACTION_ANALYSIS_REPORT_AVAILABLE");
            intent.putExtra("analysis.sid", sid);
            // When the results JSON arrived, it is written under REPORT_RESULT_FILE_NAME in the
            // app's files and shared as a FileProvider URI.
            if (resultReady) {
                File resultFile = FileCacheManager.saveFileToFilesDir(context, resultJson, FileCacheManager.REPORT_RESULT_FILE_NAME);
                Uri jsonFileUri = FileProvider.getUriForFile(
                        context, FileCacheManager.getProviderAuthority(context), resultFile
                );
                intent.putExtra("analysis.result", jsonFileUri);
                Log2.verbose(TAG, "getReport onSuccess  result-json " + resultFile.getPath()+"\n"+jsonFileUri);
            }

            if (fileReady) {
                String headerFileName = "";

                // With ignoreHeaderName the name stays empty; otherwise it comes from
                // Content-Disposition, falling back to sid plus ".pdf", e.g. 42.pdf for sid 42.
                if (!ignoreHeaderName) headerFileName = getFileNameFromHeaders(fileHeaders, sid + ".pdf");

                Log2.verbose(TAG, "getReport onSuccess-2 header file name " + headerFileName + "/" + sid);

                // Share mode broadcasts first, so the intent carries the sid and any result URI
                // but no analysis.pdf, then writes the file to cache under the header name and
                // opens it. Otherwise the file goes to the files dir under a name this code
                // doesn't choose, and its URI is attached before the broadcast.
                if (share) {
                    context.sendBroadcast(intent);
                    File pdfFile = FileCacheManager.writePdfToCache(context, headerFileName, fileByte);
                    FileCacheManager.openPdf(context, pdfFile);
                } else {
                    File pdfFile = FileCacheManager.writePdfToFilesDir(context, fileByte);
                    Uri pdfFileUri = FileProvider.getUriForFile(
                            context, FileCacheManager.getProviderAuthority(context), pdfFile
                    );
                    intent.putExtra("analysis.pdf", pdfFileUri);
                    Log2.verbose(TAG, "getReport onSuccess writeByteArrayToPDF " + pdfFile.getPath()+"\n"+pdfFileUri);

                    context.sendBroadcast(intent);
                }

            }

            // Without a file no report broadcast is sent. A last file status of 202 picks the
            // still-processing message and any other status the generic report error, e.g. 500
            // gives get_report_error; handleFailure then reacts to 401, 404 or 422 as usual.
            if (!fileReady) {
                int clientErrorId = fileStatusCode == 202 ? R.string.get_report_error_processing : R.string.get_report_error;
                handleFailure(clientErrorId, "getReport", fileStatusCode, fileHeaders, null, fileError);
                return;
            }
        }
    }

}
