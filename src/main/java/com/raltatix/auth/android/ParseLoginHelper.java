/*
 * Drives sign-up and log-in against a Parse user table for three providers: email with password,
 * Facebook and Google. The email flows first look up the user by email, then either show a dialog
 * naming the provider that owns the address or go on to Parse sign-up or log-in. The Facebook flow
 * logs in through ParseFacebookUtils, then sends a Graph "me" request whose name, email and id
 * updateUser writes onto the Parse user. The Google flow connects a GoogleApiClient, fetches an
 * OAuth token off the main thread, and trades it through a cloud function for a session token
 * before the same update. Outcomes reach the caller through LoginCallback, and the host activity
 * must forward its results to onActivityResult so the Google resolution and the Facebook login can
 * finish. The googleLoginClicked and googleIntentProgress flags are shared by the connection
 * callbacks, the token task and onActivityResult.
 */
package com.raltatix.auth.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as the Google connection listener, so each connect() on googleApiClient leads
 * back into onConnected or onConnectionFailed here.
 */
public class ParseLoginHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Host fragment that supplies the context, activity and network state, and switches between
     * the login, social and sign-up views.
     */
    private ParentLoginFragment parentLoginFragment;

    /**
     * Receives every flow's outcome; onSuccess gets a ParseUser, and each onFailed call here
     * passes 0 as the error code with the reason only in the message.
     */
    public interface LoginCallback {
        void onSuccess(Object user);

        void onFailed(int error, String message);
    }

    private static final String LOG_TAG = ParseLoginHelper.class.getSimpleName();

    /**
     * Parameter names sent, with the Google id and token, to the cloud function named below.
     */
    private static final String TOKEN_KEY = "token";
    private static final String USER_ID_KEY = "userId";
    private static final String LOGIN_WITH_GOOGLE_CLOUD_FUNCTION = "loginWithGoogle";

    /**
     * Column recording which flow created the user; the values compared against it are PASSWORD,
     * FACEBOOK and GOOGLE.
     */
    private static final String PROVIDER_COLUMN = "provider";
    public static final String IS_SIGNUP_KEY = "is_signup_key";

    public static final String NAME_COLUMN = "name";
    public static final String PROFILE_PIC_COLUMN = "profilePic";
    public static final String PASSWORD = "password";

    private static final String GOOGLE = "google";
    /**
     * onActivityResult uses these request codes to route a result to the Google or Facebook
     * handler; the Facebook code is also handed to ParseFacebookUtils.initialize.
     */
    public static final int GOOGLE_LOGIN_REQUEST_CODE = 1;
    public static final int FACEBOOK_LOGIN_REQUEST_CODE = 2;
    /**
     * Set when a Google login starts and cleared when the token task ends or a resolution comes
     * back not OK. onConnectionFailed tries to resolve errors only while this flag is set.
     */
    private boolean googleLoginClicked = false;

    private static final String FACEBOOK = "facebook";

    private static final String FACEBOOK_ID = "id";
    private static final String FACEBOOK_FIELD = "fields";
    private static final String FACEBOOK_NAME = "name";
    private static final String FACEBOOK_PUBLIC_PROFILE = "public_profile";
    private static final String FACEBOOK_EMAIL = "email";
    /**
     * getFacebookPicture fills the placeholder with a Facebook user id to get a 300 by 300 picture
     * URL.
     */
    private static final String FB_PROFILE_PIC_URL = "https://graph.facebook.com/%s/picture?width=300&height=300";

    // The google api client used to deal with Google play services
    private GoogleApiClient googleApiClient;
    private LoginCallback loginCallback;
    private static final String NETWORK_CONN_FAIL_MESSAGE = "Network Failure";

    /**
     * True while a Google resolution or consent screen is open. It stops onConnectionFailed and
     * the token task from starting a second screen, and onActivityResult clears it.
     */
    private boolean googleIntentProgress = false;

    public ParseLoginHelper(LoginCallback loginCallback, ParentLoginFragment parentLoginFragment) {
        this.loginCallback = loginCallback;
        this.parentLoginFragment = parentLoginFragment;
    }

    /**
     * Email sign-up path. A user already holding the email means the address is taken, so a dialog
     * names its provider and the host is switched with switchToSocial(false). Only
     * OBJECT_NOT_FOUND goes on to create the account, with no photo. Other query errors are only
     * logged.
     */
    public void checkUserBeforeSignUp(final String provider, String username, final String email,
                                      final String password, final String name) {

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("email", email);
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {

                                           @Override
                                           public void done(ParseUser user, ParseException e) {
                                               if (e == null) {
                                                   displayLoginAlert(user);
                                                   parentLoginFragment.switchToSocial(false);
                                               } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                                   // getFirstInBackground reports an empty result as an
                                                   // OBJECT_NOT_FOUND error rather than as a null user.
                                                   signUpWithPassword(provider, username, email, password,
                                                           name, null);
                                               } else {
                                                   Log.e(LOG_TAG, "Error in querying user with email " + email +
                                                           " in Parse user table " + e);
                                               }

                                           }
                                       }
        );
    }

    /**
     * Chooses the message from the stored provider, and a provider value matching none of the
     * three shows no dialog. The context is cast to AppCompatActivity to reach its support
     * fragment manager, so the host must run in one.
     */
    private void displayLoginAlert(ParseUser user) {
        String provider = (String) user.get(PROVIDER_COLUMN);

        if (provider.equals(PASSWORD)) {
            OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                    parentLoginFragment.getString(R.string.login),
                    parentLoginFragment.getString(R.string.email_login_message));
            callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Email login helper dialog");
        } else if (provider.equals(FACEBOOK)) {
            OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                    parentLoginFragment.getString(R.string.login),
                    parentLoginFragment.getContext().getString(R.string.facebook_login_message));
            callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Facebook login helper dialog");
        } else if (provider.equals(GOOGLE)){
            OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                    parentLoginFragment.getString(R.string.login),
                    parentLoginFragment.getString(R.string.google_login_message));
            callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Google login helper dialog");
        }
        return;
    }

    /**
     * Social flows also end here, passing the provider's id as the username and a random password.
     * photoUrl is written only when it is non-null.
     */
    public void signUpWithPassword(String provider, String username, final String email,
                          String password, final String name, String photoUrl) {

        ParseUser user = new ParseUser();
        user.setEmail(email);
        user.setPassword(password);
        user.setUsername(username);
        user.put(NAME_COLUMN, name);
        if (photoUrl != null) {
            user.put(PROFILE_PIC_COLUMN, photoUrl);
        }
        user.put(PROVIDER_COLUMN, provider);

        // The network check runs after the fields are set but before any call, so when offline the
        // callback fails at once with the network message and nothing is sent.
        if (!parentLoginFragment.isNetworkConnected()) {
            if (loginCallback != null) {
                loginCallback.onFailed(0, NETWORK_CONN_FAIL_MESSAGE);
            }
        } else {

            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        if(loginCallback != null){
                            loginCallback.onSuccess(ParseUser.getCurrentUser());
                        }
                    } else if (e.getCode() == ParseException.EMAIL_TAKEN) {
                        // The email belongs to another account, so changedProvider looks it up and
                        // reports a message naming that account's provider.
                        if(loginCallback != null) {
                            changedProvider(email);
                        }
                    } else {
                        String msg = e.getMessage();
                        // A connection failure is shown with the same message the offline check
                        // uses.
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            msg = NETWORK_CONN_FAIL_MESSAGE;
                        }
                        if (loginCallback != null) {
                            loginCallback.onFailed(0, msg);
                        }
                    }
                }
            });//signup

        }
    }

    /**
     * Email log-in path. A user found with a facebook or google provider gets a dialog pointing to
     * that provider instead of a password check, and any other provider goes on to login. When no
     * user has the email, a sign-up dialog is shown and switchToSocial(true) is called.
     */
    public void checkUserBeforeLogIn(final String email, final String password) {

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("email", email);
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                           @Override
                                           public void done(ParseUser user, ParseException e) {
                                               if (e == null) {
                                                   String provider = (String) user.get(PROVIDER_COLUMN);

                                                   if (provider.equals(FACEBOOK)) {
                                                       OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                                                               parentLoginFragment.getContext().getString(R.string.login),
                                                               parentLoginFragment.getContext().getString(R.string.facebook_login_message));
                                                       callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Facebook login helper dialog");
                                                       parentLoginFragment.switchToSocial(false);
                                                   } else if (provider.equals(GOOGLE)){
                                                       OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                                                               parentLoginFragment.getContext().getString(R.string.login),
                                                               parentLoginFragment.getContext().getString(R.string.google_login_message));
                                                       callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Google login helper dialog");
                                                       parentLoginFragment.switchToSocial(false);
                                                   } else {
                                                       login(email, password);
                                                   }
                                               } else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                                   OkDialog callDialog = OkDialog.newInstance(parentLoginFragment.getContext(),
                                                           parentLoginFragment.getContext().getString(R.string.sign_up),
                                                           parentLoginFragment.getContext().getString(R.string.email_signup_message));
                                                   callDialog.show(((AppCompatActivity)parentLoginFragment.getContext()).getSupportFragmentManager(), "Email signup helper dialog");
                                                   parentLoginFragment.switchToSocial(true);
                                               }
                                           }
                                       }
        );

    }

    /**
     * The Facebook login screen is started from the host activity. Without an activity the method
     * only logs and returns, and no callback fires.
     */
    public void loginWithFacebook() {
        final Activity activity = parentLoginFragment.getActivity();
        if (activity == null) {
            Log.w(LOG_TAG, "Lost activity reference.");
            return;
        }

        // Initialized on every call with the request code that onActivityResult later matches when
        // it forwards the result.
        ParseFacebookUtils.initialize(activity.getApplicationContext(), FACEBOOK_LOGIN_REQUEST_CODE);

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(FACEBOOK_EMAIL);
        permissions.add(FACEBOOK_PUBLIC_PROFILE);

        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {

                // A null user means failure or cancel. With no error it is treated as a cancel,
                // and OTHER_CAUSE errors keep the generic message instead of the library's text.
                if (user == null) {
                    String errorMsg = "Failed to login with Facebook";
                    if (err != null) {
                        Log.e(LOG_TAG, "Failed to login with facebook with error message: " + err.getMessage() +
                                " and error code " + err.getCode());
                        if (err.getCode() != ParseException.OTHER_CAUSE) {
                            errorMsg = err.getMessage();
                        }
                    } else {
                        Log.w(LOG_TAG, "User cancelled the Facebook login.");
                    }
                    if (loginCallback != null) {
                        loginCallback.onFailed(0, errorMsg);
                    }
                } else {

                    Log.d(LOG_TAG, "User logged in through Facebook");

                    // Login alone gives only a Parse user, so the profile is fetched next and
                    // saved onto it.
                    getFacebookInfo(user);
                }
            }
        });

    }

    /**
     * Only starts the connection. The token fetch begins in onConnected, and a failed connect goes
     * to onConnectionFailed.
     */
    public void loginWithGoogle() {

        // The client of an earlier tap is let go, so only one stays connected to this helper.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(parentLoginFragment.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        // Set before connect, so a failure the connection reports is treated as something to
        // resolve rather than an error to show.
        googleLoginClicked = true;
        googleApiClient.connect();
    }

    public interface ForgotPasswordCallback {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * Independent of loginCallback: the outcome goes only to the callback passed in, and a null
     * callback is allowed.
     */
    public void forgotPassword(String email, final ForgotPasswordCallback forgotPasswordCallback) {

        ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // An email was successfully sent with reset instructions.
                    if (forgotPasswordCallback != null) {
                        forgotPasswordCallback.onSuccess();
                    }
                } else {
                    if (forgotPasswordCallback != null) {
                        forgotPasswordCallback.onFailed(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Overwrites name, picture, email, username and provider on the logged-in user, then saves.
     * The username passed in is the provider's user id. If the save reports USERNAME_MISSING, the
     * user is signed up with a random password. If it reports EMAIL_TAKEN, another account owns
     * the email. Any other error is reported as a failure.
     */
    private void updateUser(final String provider, final ParseUser parseUser, final String username,
                            final String email, final String name, final String photo) {

        parseUser.put(NAME_COLUMN, name);
        // photo is written even when null, unlike in signUpWithPassword.
        parseUser.put(PROFILE_PIC_COLUMN, photo);
        parseUser.setEmail(email);
        parseUser.setUsername(username);
        parseUser.put(PROVIDER_COLUMN, provider);

        parseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if (e != null && e.getCode() == ParseException.USERNAME_MISSING) {

                    // Fall back to signing up with a random password
                    signUpWithPassword(provider, username, email, getRandomPassword(), name, photo);

                } else if (e != null && e.getCode() == ParseException.EMAIL_TAKEN) {
                    // Looks up the account that owns the email so the dialog can name its
                    // provider. The current user is then logged out so the social session does not
                    // stay signed in, and the host is sent to sign-up.
                    ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                    userQuery.whereEqualTo("email", email);
                    userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                                       @Override
                                                       public void done(ParseUser user, ParseException e) {
                                                           if (e == null) {
                                                               displayLoginAlert(user);
                                                               ParseUser.logOut();
                                                               parentLoginFragment.switchToSignup();
                                                           } else {
                                                               ParseUser.logOut();
                                                               if (loginCallback != null) {
                                                                   loginCallback.onFailed(0, e.getMessage());
                                                               }
                                                           }

                                                       }
                                                   }

                    );


                } else if (e != null) {
                    if (loginCallback != null) {
                        loginCallback.onFailed(0, e.getMessage());
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onSuccess(parseUser);
                    }
                    // Keep the user in the local datastore
                    parseUser.pinInBackground();
                }
            }
        });

    }

    /**
     * Asks the Graph API for just the name, email and id of the current token's user. It hands
     * them, with the picture URL, to updateUser as the facebook provider, so the Facebook id
     * becomes the Parse username.
     */
    private void getFacebookInfo(final ParseUser parseUser) {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        final GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                        // optString returns a default instead of throwing when a field is absent
                        // from the response.
                        String name = jsonObject.optString(FACEBOOK_NAME);
                        String email = jsonObject.optString(FACEBOOK_EMAIL);
                        String userId = jsonObject.optString(FACEBOOK_ID);

                        Log.d(LOG_TAG, "name " + name + " email" + email);

                        // The picture URL is built from the access token's user id, not from the
                        // id field in the response.
                        String picture = getFacebookPicture(accessToken.getUserId());

                        updateUser(FACEBOOK, parseUser, userId, email, name, picture);

                    }
                });
        Bundle parameters = request.getParameters();
        // Facebook api needs a comma delimited string of permissions.  generateFacebookPermissions does this
        parameters.putString(FACEBOOK_FIELD, generateFacebookPermissions(FACEBOOK_EMAIL, FACEBOOK_NAME, FACEBOOK_ID));
        request.setParameters(parameters);
        request.executeAsync();

    }

    private String getFacebookPicture(String userId) {
        return String.format(FB_PROFILE_PIC_URL, userId);
    }

    /**
     * Joins its arguments with commas. For email, name and id the loop builds "email,name,id," and
     * the substring drops the last comma. With no arguments the string stays empty and null is
     * returned.
     */
    private String generateFacebookPermissions(String... permissions) {

        String permissionString = "";
        for (String permission : permissions) {
            permissionString = permissionString + permission + ",";
        }
        if (TextUtils.isEmpty(permissionString)) {
            permissionString = null;
        } else {
            permissionString = permissionString.substring(0, permissionString.length() - 1);
        }
        Log.d(LOG_TAG, "permission: " + permissionString);
        return permissionString;
    }


    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground. onPostExecute then runs on the
     * main thread and either continues with the token or reports errorMessage.
     */
    private void getGoogleOAuthTokenAndLogin() {
        // Get the OAuth token in another thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Written on the background thread and read in onPostExecute. It stays null on the
            // recoverable-error path and when the activity is gone.
            String errorMessage = null;

            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                Activity activity = parentLoginFragment.getActivity();
                if (activity != null) {
                    try {
                        // The scope is the Plus login scope with an oauth2: prefix, for the
                        // account the connected client is signed in with.
                        String scope = String.format("oauth2:%s", Scopes.PLUS_LOGIN);
                        token = GoogleAuthUtil.getToken(activity, Plus.AccountApi.getAccountName(googleApiClient), scope);
                    } catch (IOException transientEx) {
                        // Network or server error, try later
                        Log.e(LOG_TAG, "Error authenticating with Google " + transientEx);
                        errorMessage = "Network error";
                    } catch (UserRecoverableAuthException e) {
                        Log.w(LOG_TAG, "Recoverable Google OAuth error: " + e.toString());

                        // Only one consent screen is started at a time. Its result returns to
                        // onActivityResult under GOOGLE_LOGIN_REQUEST_CODE, which clears the flag
                        // and reconnects the client.
                        if (!googleIntentProgress) {
                            googleIntentProgress = true;
                            // Recover (with e.getIntent())
                            Intent recover = e.getIntent();
                            activity.startActivityForResult(recover, GOOGLE_LOGIN_REQUEST_CODE);
                        }
                    } catch (GoogleAuthException authEx) {
                        Log.e(LOG_TAG, "Error authenticating with Google " + authEx.getMessage());
                        errorMessage = "Error authenticating with Google";
                    }
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                // Cleared whether or not a token came back, so later connection failures are
                // reported instead of resolved.
                googleLoginClicked = false;

                if (token != null) {
                    addGoogleUserInfo(token);
                } else {
                    if (loginCallback != null) {
                        loginCallback.onFailed(0, errorMessage);
                    }
                }
            }
        };

        task.execute();
    }

    private void addGoogleUserInfo(final String token) {

        // Nothing happens, and no callback fires, when the Plus profile is unavailable.
        if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
            // Get user's information
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
            final String personName = currentPerson.getDisplayName();
            final String personPhoto = getLargeGoogleImage(currentPerson.getImage()
                    .getUrl());
            final String email = Plus.AccountApi.getAccountName(googleApiClient);
            final String googleId = currentPerson.getId();


            // The cloud function receives the Google id and token. A non-empty session token means
            // an account exists, so the client becomes that user and updateUser writes the
            // profile. An empty reply leads to a fresh sign-up with the Google id as the username.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put(USER_ID_KEY, googleId);
            params.put(TOKEN_KEY, token);
            if (!parentLoginFragment.isNetworkConnected()) {
                if (loginCallback != null) {
                    loginCallback.onFailed(0, NETWORK_CONN_FAIL_MESSAGE);
                }
            } else {
                ParseCloud.callFunctionInBackground(LOGIN_WITH_GOOGLE_CLOUD_FUNCTION, params, new FunctionCallback<String>() {
                    @Override
                    public void done(String sessionToken, ParseException e) {
                        if (e == null) {
                            if (!TextUtils.isEmpty(sessionToken)) {
                                ParseUser.becomeInBackground(sessionToken, new LogInCallback() {
                                    @Override
                                    public void done(ParseUser parseUser, ParseException e) {
                                        if (e != null) {
                                            if (loginCallback != null) {
                                                loginCallback.onFailed(0, e.getMessage());
                                            }
                                        } else {
                                            updateUser(GOOGLE, parseUser, googleId, email, personName, personPhoto);
                                        }
                                    }
                                });
                            } else {
                                signUpWithPassword(GOOGLE, googleId, email, getRandomPassword(), personName, personPhoto);
                            }
                        } else {
                            Log.w(LOG_TAG, "Failed to query database for user: " + email);
                            if (loginCallback != null) {
                                loginCallback.onFailed(0, e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces any query with sz=300. For ".../photo.jpg?sz=50" the text from "?" onward is cut
     * and "?sz=300" is appended; a URL without "?" just gets "?sz=300" added. A null URL is
     * returned as it is.
     */
    private String getLargeGoogleImage(String url) {
        if (url != null) {
            String endChar = "?";
            String query = "sz";
            int len = url.indexOf(endChar);
            // Drop any existing query before requesting the larger size
            if (len >= 0) {
                url = url.substring(0, len);
            }
            url = url + endChar + query + "=" + 300;
        }
        return url;
    }

    private String getRandomPassword() {
        SecureRandom random = new SecureRandom();
        // Produces 130 random bits printed in base 32. That is at most 26 characters, since each
        // digit holds 5 bits.
        return new BigInteger(130, random).toString(32);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Every successful connection starts a new token fetch.
        getGoogleOAuthTokenAndLogin();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failures are ignored while a resolution screen is open. With googleLoginClicked set they
        // go to resolveSignInError. Otherwise the error code is mapped to a short message, and any
        // unlisted code keeps the generic text.
        if (!googleIntentProgress) {
            if (googleLoginClicked) {
                // The user has already clicked login so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                Log.d(LOG_TAG, "trying to sign in");
                resolveSignInError(connectionResult);
            } else {
                String errMsg = "Failed to login with Google";
                Log.e(LOG_TAG, connectionResult.toString());
                if (loginCallback != null) {

                   /*
                   * The available errors are SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
                   SERVICE_DISABLED, SIGN_IN_REQUIRED, INVALID_ACCOUNT, RESOLUTION_REQUIRED,
                   NETWORK_ERROR, INTERNAL_ERROR, SERVICE_INVALID, DEVELOPER_ERROR, LICENSE_CHECK_FAILED,
                   CANCELED, TIMEOUT, INTERRUPTED, API_UNAVAILABLE, SIGN_IN_FAILED, SERVICE_UPDATING
                  */
                    switch (connectionResult.getErrorCode()) {
                        case ConnectionResult.SERVICE_MISSING:
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        case ConnectionResult.SERVICE_DISABLED:
                            errMsg = "Google play service error";
                            break;
                        case ConnectionResult.INVALID_ACCOUNT:
                        case ConnectionResult.SIGN_IN_FAILED:
                            errMsg = "Failed to login";
                            break;
                        case ConnectionResult.NETWORK_ERROR:
                        case ConnectionResult.INTERNAL_ERROR:
                        case ConnectionResult.TIMEOUT:
                        case ConnectionResult.INTERRUPTED:
                            errMsg = "Connection Error";
                            break;

                    }
                    loginCallback.onFailed(0, errMsg);
                }
            }
        }
    }

    private void resolveSignInError(ConnectionResult connectionResult) {
        Activity activity = parentLoginFragment.getActivity();

        // Acts only when there is a live activity and the error has a resolution, and returns
        // silently otherwise. The flag is set before the start so that failures arriving meanwhile
        // are ignored.
        if (activity != null && connectionResult.hasResolution()) {
            try {
                googleIntentProgress = true;
                Log.d(LOG_TAG, "start Resolution");
                connectionResult.startResolutionForResult(activity, GOOGLE_LOGIN_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.

                googleIntentProgress = false;
                // The flag is cleared and connect is tried again so a fresh ConnectionResult comes
                // back through the callbacks.
                googleApiClient.connect();
            }
        }

    }

    //onActivityResult is called by some activity
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Google results clear googleIntentProgress and reconnect unless a connect is already
        // under way. A result that is not OK also clears googleLoginClicked, so a further failure
        // is reported rather than resolved again. Facebook results are handed to
        // ParseFacebookUtils.
        if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
            // If the error resolution was not successful we should not resolve further.
            if (resultCode != Activity.RESULT_OK) {
                googleLoginClicked = false;
            }

            googleIntentProgress = false;

            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else if (requestCode == FACEBOOK_LOGIN_REQUEST_CODE) {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Every log-in error, network failures included, is shown as the invalid login or password
     * message from resources.
     */
    private void login(String email, String password) {
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    if(loginCallback!=null) {
                        loginCallback.onSuccess(user);
                    }
                } else {
                    if(loginCallback!=null) {
                        loginCallback.onFailed(0, parentLoginFragment.getContext().getResources().getString(R.string.invalid_login_password));
                    }
                }
            }
        });
    }

    /**
     * Builds the message for an email that is already taken. It names google or facebook from the
     * provider column, uses "Account already exists" for any other provider, and keeps "Account is
     * already linked" when the lookup fails.
     */
    private void changedProvider(String email){
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("email", email);
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                           @Override
                                           public void done(ParseUser user, ParseException e) {
                                               String msg = "Account is already linked";
                                               if (e == null) {
                                                    if( user.get("provider").equals("google")){
                                                        msg ="Account is already linked with Google";
                                                    } else if( user.get("provider").equals("facebook")) {
                                                        msg ="Account is already linked with Facebook";
                                                    } else {
                                                        msg ="Account already exists";
                                                    }
                                               }
                                                   loginCallback.onFailed(0, msg);
                                               }
                                       }
        );
    }
}
