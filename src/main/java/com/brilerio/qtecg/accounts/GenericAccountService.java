/*
 * Provides an Android account authenticator for one account type, plus static helpers that read
 * that account's stored token data. The system binds to the service: onCreate builds the
 * authenticator and onBind hands out its binder, so onCreate must run before onBind. addAccount
 * refuses a second account; otherwise it returns an intent that opens LoginActivity. getAuthToken
 * returns the cached token with the refresh and expiry user data, or a login intent when no token
 * is cached. getRefreshToken lets other code decide, from the expiry strings stored as user data,
 * whether a token refresh is possible.
 */
package com.brilerio.qtecg.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.brilerio.qtecg.LoginActivity;
import com.brilerio.qtecg.delegate.R;

import app.util.AppUtils;
import app.util.Log2;

public class GenericAccountService extends Service {

    /**
     * Created in onCreate and handed out by onBind; it stays null until onCreate has run.
     */
    private GenericAccountAuthenticator authenticator;
    

    /**
     * Returns the first account of the app's account type. It returns null when there is no such
     * account or when the lookup throws, and the exception is only logged. With several accounts
     * of the type, the one returned is whichever AccountManager lists first.
     */
    public static Account getAccount(Context context) {
        AccountManager accountManager =
                AccountManager.get(context);
        Account[] accounts = null;
        Account account = null;
        try {
            accounts = accountManager.getAccountsByType("com.brilerio.qtecg.account");
            if (accounts != null && accounts.length > 0) {
                account = accounts[0];
            }
        } catch (Exception e) {
            Log2.debug("GenericAccountService", "get account error:" + e.getMessage());
        }
        return account;
    }
    /**
     * Returns the stored refresh token only when the access token has expired and the refresh
     * token has not, as judged by AppUtils.isExpired on the two expiry strings kept as user data.
     * Any other case gives null, including when no account exists. For example, expired access
     * with valid refresh gives the token, while both expired, or access still valid, gives null.
     */
    public static String getRefreshToken(Context context) {
        Account account = getAccount(context);
        if (account == null) {
            return null;
        }
        String  authTokenExpirationDate = null;
        String refreshTokenExpirationDate = null;
        AccountManager accountManager =
                AccountManager.get(context);
        authTokenExpirationDate = accountManager.getUserData(account, "authTokenExpirationDate");
        refreshTokenExpirationDate = accountManager.getUserData(account,  "refreshTokenExpirationDate");
        if(AppUtils.isExpired(authTokenExpirationDate) && !AppUtils.isExpired(refreshTokenExpirationDate)) {
            return accountManager.getUserData(account, "refreshToken");
        }
        return null;
    }
    @Override
    public void onCreate() {
        Log2.info("GenericAccountService", "Service created");
        // The authenticator gets this service as its context, so its toast and its login intents
        // are built from the service context.
        authenticator = new GenericAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        Log2.info("GenericAccountService", "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * A non-static inner class with a private constructor, so only the enclosing service creates
     * it and each instance is tied to that service.
     */
    public class GenericAccountAuthenticator extends AbstractAccountAuthenticator {

        private Context context;

        private GenericAccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The toast is posted to the main looper because authenticator methods are called on a
            // binder thread, and a toast needs a thread with a looper.
            final Handler mHandler = new Handler(Looper.getMainLooper());  
            Account account = getAccount(context);
            // Only one account of the type is allowed. When one exists, the user sees a toast and
            // null is returned, so no login screen is started.
            if(account != null) {
                mHandler.post(new Runnable() {  
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.one_account, Toast.LENGTH_SHORT).show();  
                    }  
                });  
                return  null;
            }
            final Bundle reply;
            final Intent intent;
            // AccountManager launches the intent because it is returned under KEY_INTENT. The
            // authenticator response travels inside it, and the addAccount extra marks this path
            // apart from the login intent built in getAuthToken, which does not set it.
            intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            intent.putExtra("addAccount", true);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            reply = new Bundle();
            reply.putParcelable(AccountManager.KEY_INTENT, intent);
            return reply;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle getAuthToken(
                final AccountAuthenticatorResponse response,
                final Account account,
                final String authTokenType,
                final Bundle options) {
            final AccountManager am = AccountManager.get(context);

            // peekAuthToken only reads the cache and never calls out to fetch a token, so an empty
            // result means nothing is cached for this token type.
            String authToken = am.peekAuthToken(account, authTokenType);
            if (TextUtils.isEmpty(authToken)) {
                final String password = am.getPassword(account);
                if (password != null) {
                    Log2.verbose("GenericAccountService",
                            "pwd!=null");
                }
            }
            // On a cache hit, the reply adds the refresh token and both expiry strings from user
            // data to the standard name, type and token keys, so callers get the expiry data in
            // the same bundle.
            if (!TextUtils.isEmpty(authToken)) {
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                result.putString("refreshToken", am.getUserData(account, "refreshToken"));
                result.putString("refreshTokenExpirationDate", am.getUserData(account, "refreshTokenExpirationDate"));
                result.putString("authTokenExpirationDate", am.getUserData(account, "authTokenExpirationDate"));
                return result;
            }
            // no cached token, ask the user to log in
            final Intent intent = new Intent(context, LoginActivity.class);
            // Unlike addAccount, this login intent names the existing account and the requested
            // token type, and sets no addAccount extra.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra("tokenType", authTokenType);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            // we don't support any features
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }
    }

}
