/*
 * Runs the sign-in screen. It checks the typed email and password and posts them through
 * ServerApi, then waits for an auth-completed broadcast whose authType decides what happens. Type
 * 1 stores a new Android account with its token data. Type 4 rewrites the token on the existing
 * account. Any other value goes to an error path that clears login info and, for types 2 and 3,
 * the session and stored account. On each resume it also asks AccountManager for a stored token: a
 * valid one leads to MainActivity, an expired one starts a refresh, and an authenticator intent is
 * launched for a result. The static id in LoginObject is the shared state that navigateAfterLogin
 * checks before it leaves the screen.
 */
package com.brilerio.qtecg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;
import app.dialog.DialogUtils;
import app.endpoint.ServerSwitchDialog;
import app.session.SessionManager;
import app.storage.FileCacheManager;
import app.util.AppUtils;
import app.util.LeadoffDialog;
import app.util.Log2;
import app.util.NetworkUtils;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.RequestParams;
import com.brilerio.qtecg.accounts.GenericAccountService;
import com.brilerio.qtecg.delegate.R;
import com.brilerio.qtecg.server.ConfigurationObject;
import com.brilerio.qtecg.server.LoginObject;
import com.brilerio.qtecg.server.ProgressListener;
import com.brilerio.qtecg.server.RefreshListener;
import com.brilerio.qtecg.server.ServerApi;
import com.brilerio.qtecg.server.ServerClient;
import com.brilerio.qtecg.server.Token;
import com.brilerio.qtecg.server.User;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements ProgressListener, RefreshListener {
    private AccountManager accountManager;
    private EditText emailInput;
    private EditText passwordInput;
    private ProgressBar progressBar;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private Button signInButton;
    private TextView forgotPasswordView;
    private ImageView settingsButton;
    /**
     * Comes from the saved state or the launch intent, is saved again in onSaveInstanceState, and
     * is passed on to MainActivity when navigating.
     */
    private ConfigurationObject configuration;
    /**
     * Points at this activity itself once onCreate has run; dialogs, toasts and openUrl use it as
     * their context.
     */
    private Activity activity;

    private ServerApi apiClient;
    private SessionManager userSession;
    /**
     * Holds the last auth result type; the value 2 stops onResume from asking AccountManager for a
     * stored token again.
     */
    private int authType = 0;
    private final static String TAG = "LoginActivity";

    /**
     * Stores the password as the account secret and the access token under the token's own type,
     * plus the refresh token and two expiry values as user data; handleStoredToken reads these
     * keys back. If the account already exists, addAccountExplicitly adds nothing, but the token
     * and user-data calls below still write to that account.
     */
    private void saveAccount(final String email, final String password, final Token token) {
        final Account account = new Account(email, "com.brilerio.qtecg.account");
        final String authToken = token.getAccess_token();
        final String tokenType = token.getToken_type();

        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, tokenType, authToken);
        accountManager.setUserData(account, "refreshToken", token.getRefresh_token());
        // The expiry is derived from expires_in through getFutureTimestamp and is later compared
        // by AppUtils.isExpired in handleStoredToken.
        accountManager.setUserData(account, "authTokenExpirationDate", AppUtils.getFutureTimestamp(token.getExpires_in()));
        accountManager.setUserData(account, "refreshTokenExpirationDate", AppUtils.getSearchStartTime());
    }

    private void attemptLogin() {
        // Clears errors from an earlier attempt so that only the current failures are shown.
        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);

        Log2.verbose(TAG, "DomainNameEqual" + this.userSession.getEndpoint() + " " + userSession.getLoginEndpoint());

        // A different login host opens the server switch dialog and sends nothing. Closing the
        // dialog makes the chosen server the login host, so the next tap signs in there.
        if (!AppUtils.isSameHost(this.userSession.getEndpoint(), this.userSession.getLoginEndpoint())) {
            ServerSwitchDialog.show(this).setOnCancelListener(dialog -> userSession.setEmail(userSession.getEmail()));
            return;
        }

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the email, so when both fail the email field gets focus,
        // because focusView is assigned last in the email check.
        if (!AppUtils.isNotEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
            cancel = true;
        }

        if (!AppUtils.hasContent(email)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // A remembered email that differs from the typed one needs confirmation, and the
            // confirmed path goes through switchAccount. An empty remembered email, or the same
            // one, sends the request right away.
            if (!TextUtils.isEmpty(userSession.getEmail())
                    && !email.equals(userSession.getEmail())) {
                DialogUtils.createMessageDialogRes(this.activity, (dialog, which) -> {
                    LoginActivity.this.onSwitchAccountConfirmed(dialog, which);
                }, R.string.switch_account_message, R.string.switch_account_title,
                        R.string.ok);
            } else {
                sendLoginRequest();
            }
        }
    }

    /**
     * Without a network it only shows a toast and leaves the form enabled. Otherwise it locks the
     * button and shows progress until onProgress or the auth broadcast reports back, because the
     * request itself returns nothing here.
     */
    private void sendLoginRequest() {
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        hideKeyboard();
        signInButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String username = emailInput.getText().toString();
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", passwordInput.getText().toString());

        // The username goes into the query string unencoded, as well as into the form parameters.
        apiClient.authenticateLocation("email=" + username, params);
    }


    /**
     * The common clearing and navigateAfterLogin run for every type, and navigation leaves only if
     * LoginObject still has an id. Type 3 adds a session-expired toast and removes the account.
     * Type 2 also wipes the name, permissions and profile. Any other type, such as 0, gets only
     * the common part.
     */
    private void handleAuthError(int authErrorType) {
        AppUtils.clearLoginInfo();
        AppUtils.resetCurrentPatient();
        this.navigateAfterLogin();
        if (authErrorType == 3) {
            Toast.makeText(LoginActivity.this.activity,
                    LoginActivity.this.activity.getString(R.string.error_session_expired_message),
                    Toast.LENGTH_LONG).show();
            Account account = GenericAccountService.getAccount(this.activity);
            if (account != null) {
                // Passes this activity and no callback, so removal finishes in the background
                // without reporting back here.
                this.accountManager.removeAccount(account, this, null, null);
            }
            this.userSession.clearSession();
        } else if (authErrorType == 2){
            this.userSession.setName(null);
            this.userSession.setPermissions(new ArrayList<>());
            this.userSession.clearProfile();
            this.userSession.clearSession();
            Account account = GenericAccountService.getAccount(this.activity);
            if (account != null) {
                this.accountManager.removeAccount(account, this, null, null);
            }
        }
    }

    /**
     * Saved state takes priority over the intent. If there is neither saved state nor an intent,
     * the field keeps its previous value.
     */
    private void readConfiguration(Bundle savedStateObj) {
        Intent intent = null;
        Serializable obj = null;
        if (savedStateObj != null)
            obj = savedStateObj.getSerializable("configuration.result");
        else {
            intent = this.getIntent();
            if (intent == null) {
                return;
            }
            obj = intent.getSerializableExtra("configuration.result");
        }
        this.configuration = (ConfigurationObject) obj;
    }

    /**
     * A launch without the authType extra yields 0, which takes the error path with a null user
     * and token. It runs in onCreate after emailInput and signInButton are bound, because
     * navigateAfterLogin may touch both.
     */
    private void handleIntentAuth(){
        final Intent intent = this.getIntent();
        if(intent != null){
            int authType = intent.getIntExtra("authType", 0);
            this.handleAuthResult(authType, null, null);
        }
    }

    /**
     * Records the type first so onResume can see it. Type 1 with a null user returns without
     * navigating. Types 1 and 4 set the LoginObject statics before navigateAfterLogin checks the
     * id.
     */
    private void handleAuthResult(int authType, User user, Token token){
        this.authType = authType;
        if(this.authType == 1){
            if(user == null){
                return;
            }
            LoginObject.sId = user.getId();
            LoginObject.sName = user.getName();

            this.userSession.setEmail(user.getEmail());
            this.userSession.setName(user.getName());
            this.userSession.setAccountType(user.getAccount_type());
            LoginObject.sIsPatient = this.userSession.isPatient();
            this.userSession.setDobSettings(user.getDobSettings());
            this.userSession.setPermissions(user.getPermissions());
            // The password is read from the input field when the result arrives, not from the
            // request that was sent.
            this.saveAccount(user.getEmail(), passwordInput.getText().toString(), token);
        }else if(this.authType == 4){
            // A token refresh keeps the current identity, so the id is the stored session email
            // rather than a server user id.
            LoginObject.sId = this.userSession.getEmail();
            LoginObject.sName = this.userSession.getName();
            LoginObject.sIsPatient = this.userSession.isPatient();
            this.refreshStoredToken(token);
        }else{
            this.handleAuthError(this.authType);
            return;
        }
        this.navigateAfterLogin();
    }

    /**
     * A non-empty LoginObject.sId is the only condition navigateAfterLogin uses to leave for
     * MainActivity.
     */
    private boolean hasSessionId(){
        return !TextUtils.isEmpty(LoginObject.sId);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Skips hiding when the button is not yet bound or the service is missing, because the
        // window token comes from the button.
        if (signInButton != null && imm != null) {
            imm.hideSoftInputFromWindow(signInButton.getWindowToken(), 0);
        }
    }

    private void invalidateAuthToken() {
        accountManager.invalidateAuthToken("com.brilerio.qtecg.account", null);
    }

    private void onSwitchAccountConfirmed(DialogInterface dialog, int id) {
        switchAccount();
    }

    private void onSignInClick(View view) {
        attemptLogin();
    }

    private void onForgotPasswordClick(View view) {
        this.openUrl(R.string.forgot_password_link);
    }

    private void onSettingsClick(View view) {
        ServerSwitchDialog.show(this);
    }

    /**
     * Mirrors the locked state set by sendLoginRequest; handleStoredToken posts it with
     * runOnUiThread because it changes views.
     */
    private void showLoading(){
        signInButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void openUrl(int resId) {
        // Skips the link while the activity is unset or finishing, or when there is no network.
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        if (!NetworkUtils.isConnected(this.activity)) {
            Toast.makeText(this.activity,
                    getString(R.string.no_internet_connection), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.getString(resId)));

        // If no installed app can open the link, nothing happens.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        }
    }

    /**
     * Hides the progress bar before handling the result. Missing extras arrive as type 0 or null
     * objects and take the error or early-return paths in handleAuthResult.
     */
    private final BroadcastReceiver authCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!"com.brilerio.qtecg.authLogin.ACTION_AUTH_COMPLETED".equals(intent.getAction())){
                return;
            }
            progressBar.setVisibility(View.GONE);
            int authType  = intent.getIntExtra("authType", 0);
            User user = (User) intent.getSerializableExtra("authUser");
            Token token = (Token) intent.getSerializableExtra("authToken");
            LoginActivity.this.handleAuthResult(authType, user, token);
        }
    };

    /**
     * Writes the same token keys as saveAccount but does not add an account or password. When no
     * account exists, the new token is dropped.
     */
    private void refreshStoredToken(final Token token){
        Log2.verbose(TAG, "refreshToken");
        final String authToken = token.getAccess_token();
        final String tokenType = token.getToken_type();

        Account account = GenericAccountService.getAccount(this);
        if (account == null) {
            return;
        }

        accountManager.invalidateAuthToken("com.brilerio.qtecg.account", null);
        accountManager.setAuthToken(account, tokenType, authToken);
        accountManager.setUserData(account, "refreshToken", token.getRefresh_token());
        accountManager.setUserData(account, "authTokenExpirationDate", AppUtils.getFutureTimestamp(token.getExpires_in()));
        accountManager.setUserData(account, "refreshTokenExpirationDate", AppUtils.getSearchStartTime());
    }

    /**
     * With no stored account, type-2 cleanup runs and navigateAfterLogin decides between the form
     * and MainActivity. Otherwise the "Bearer" token is requested, and the answer goes to
     * AuthResultCallback.
     */
    private void requestAuthToken(){
        Account account = GenericAccountService.getAccount(this.activity);
        if (account == null) {
            this.handleAuthError(2);
            this.navigateAfterLogin();
            return;
        }
        Log2.verbose(TAG, "requestToken.getAuthToken");
        accountManager.getAuthToken(account,
                "Bearer",
                null,
                this,
                new AuthResultCallback(),
                null);
    }


    /**
     * Code 1993 is the authenticator intent started by AuthResultCallback. Code 1601 carries the
     * account name, which becomes the session email before the cached token is invalidated. Both
     * then retry requestAuthToken. Other codes and non-OK results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1993:
                    break;
                case 1601:
                    String email = intent.getStringExtra("authAccount");
                    this.userSession.setEmail(email);
                    invalidateAuthToken();
                    break;
                default:
                    return;
            }
            requestAuthToken();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_login);
        // Configuration is read before any view setup so it is in place if handleIntentAuth
        // navigates straight to MainActivity.
        this.readConfiguration(savedInstanceState);
        activity = this;
        accountManager = AccountManager.get(getBaseContext());
        userSession = new SessionManager(this);
        progressBar = findViewById(R.id.loading_progress_bar);
        // The session and API client must exist before handleIntentAuth, which may write to the
        // session.
        apiClient = new ServerApi(this);

        emailInput = findViewById(R.id.email);

        passwordInput = findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning false keeps the editor's default handling running after the login
                // attempt.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                return false;
            }
        });

        emailLayout = findViewById(R.id.usernameLayout);
        passwordLayout = findViewById(R.id.passwordLayout);

        signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(this::onSignInClick);
        this.handleIntentAuth();
        this.forgotPasswordView = findViewById(R.id.tv_forgot_password);
        this.forgotPasswordView.setOnClickListener(this::onForgotPasswordClick);

        this.settingsButton = findViewById(R.id.iv_setting);
        this.settingsButton.setOnClickListener(this::onSettingsClick);
        // Registered last and not exported, so only broadcasts from within the app arrive;
        // onDestroy removes it.
        ContextCompat.registerReceiver(this, authCompletedReceiver,
                AppUtils.createAuthCompletedFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the receiver is removed
        // exactly once.
        this.unregisterReceiver(authCompletedReceiver);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.readConfiguration(savedInstanceState);
        Log2.verbose(TAG, "onRestoreInstanceState:");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume tries automatic sign-in from the stored account unless the last result was
        // type 2.
        if(authType != 2){
            this.requestAuthToken();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The configuration is written before the superclass saves its state, under the key
        // readConfiguration looks up.
        savedInstanceState.putSerializable("configuration.result", this.configuration);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Time of the first three-finger release in a possible pair; 0 means none is pending.
     */
    private Long lastTouchTime = 0l;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.handleTouchEvent(event);
        return super.onTouchEvent(event);
    }


    // Two quick three-finger releases reveal the hidden endpoint settings button.
    public boolean handleTouchEvent(MotionEvent ev) {
        // Worked case: a release at 10000 ms with the stored value 0 gives a diff over 3000, so
        // 10000 is stored. A release at 10300 gives 300, which shows the button and resets the
        // value to 0. A diff between 500 and 3000 changes nothing, so the next release is still
        // measured from 10000.
        int pc = ev.getPointerCount();
        Long t = System.currentTimeMillis();

        // Masking removes the pointer-index bits, so a release of any of the three fingers matches
        // ACTION_POINTER_UP.
        final int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;
        if (MotionEvent.ACTION_POINTER_UP == maskedAction
                && 3 == pc) {
            Long diff = t - this.lastTouchTime;
            Log2.verbose(TAG, "handleTouchEvent ACTION_POINTER_UP diff time: "
                    + diff);
            if (diff > 3000l) {
                this.lastTouchTime = t;
                return true;
            }
            if (diff < 500l) {
                this.lastTouchTime = 0l;
                this.settingsButton.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return true;
    }

    /**
     * Re-enables the form, but shows the message only when a stored account exists; with no
     * account the failure is silent apart from the progress bar disappearing.
     */
    @Override
    public void onProgress(int resId) {
        signInButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        Account account = GenericAccountService.getAccount(this);
        if (account == null) {
            return;
        }

        Toast.makeText(this.activity,
                this.activity.getString(resId),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Without a session id it stays on the form, refills the remembered email and unlocks the
     * button. With an id it opens MainActivity with the configuration and finishes this screen.
     */
    public void navigateAfterLogin(){
        if(!this.hasSessionId()){
            if (!TextUtils.isEmpty(this.userSession.getEmail())) {
                emailInput.setText(this.userSession.getEmail());
            }
            signInButton.setEnabled(true);
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("configuration.result", configuration);
        startActivity(intent);
        finish();
    }

    /**
     * A result that holds KEY_INTENT means the authenticator needs the user, so the intent is
     * started under code 1993, and an OK result retries the request. Otherwise the bundle holds
     * the token. Each exception is only logged, which leaves the screen as it was.
     */
    private class AuthResultCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle result = future.getResult();
                Intent intent = (Intent) result.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    LoginActivity.this.startActivityForResult(intent, 1993);
                } else {
                    LoginActivity.this.handleStoredToken(result);
                }
            } catch (AuthenticatorException e) {
                Log2.debug(TAG, "AuthenticatorException:" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log2.debug(TAG, "IOException:" + e.getMessage());
                e.printStackTrace();
            } catch (OperationCanceledException e) {
                Log2.debug(TAG, "OperationCanceledException:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the remembered email, file cache and leadoff preferences before sending the new
     * login. The Android account is removed only later, if the result takes an error path.
     */
    private void switchAccount() {
        userSession.setEmail(null);
        FileCacheManager.clearCache(this);
        LeadoffDialog.clearPreferences(this);
        sendLoginRequest();
    }

    /**
     * A token that has not expired signs in straight away. An expired token with a missing or
     * expired refresh expiry reports session expiry through onProgress. Otherwise a refresh
     * request is sent with the stored refresh token, and its result arrives through the broadcast.
     */
    private void handleStoredToken(Bundle result){
        final String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
        final String storedToken = result.getString(AccountManager.KEY_AUTHTOKEN);
        Account account = GenericAccountService.getAccount(this);
        if (account == null) {
            return;
        }
        final String refreshToken = accountManager.getUserData(account, "refreshToken");
        final String expirationDate = accountManager.getUserData(account, "authTokenExpirationDate");
        final String refreshTokenExpiration = accountManager.getUserData(account, "refreshTokenExpirationDate");

        Boolean isTokenExpired = AppUtils.isExpired(expirationDate);

        if(isTokenExpired){
            if(TextUtils.isEmpty(refreshTokenExpiration)
                    || AppUtils.isExpired(refreshTokenExpiration)){
                this.onProgress(R.string.error_session_expired_message);
                return;
            }
            hideKeyboard();
            runOnUiThread(this::showLoading);
            RequestParams params = new RequestParams();
            params.put("refresh_token", refreshToken);
            this.apiClient.refreshToken(params);
            return;
        }
        this.userSession.setEmail(accountName);
        LoginObject.sId = accountName;
        LoginObject.sName = this.userSession.getName();
        LoginObject.sIsPatient = this.userSession.isPatient();
        // Sets the bearer header on ServerClient from the cached token so that later requests are
        // authorized before MainActivity opens.
        ServerClient.setAuthorization("Bearer " + storedToken);
        this.navigateAfterLogin();
    }
}
