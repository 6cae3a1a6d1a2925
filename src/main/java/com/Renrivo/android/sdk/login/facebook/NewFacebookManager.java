package com.Renrivo.android.sdk.login.facebook;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.Renrivo.android.sdk.login.events.OnLogoutDoneEvent;
import com.Renrivo.android.sdk.login.tobit.models.LoginCallback;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Facebook login of the app, over the Facebook SDK: the access token, its permissions, logout, check-in
 * and friends.
 */
public class NewFacebookManager {
    private static NewFacebookManager INSTANCE;
    private AccessTokenTracker tracker;
    /**
     * Starts empty: a login before requestPermissions asks for no extra read permissions.
     */
    private Collection<String> permissions = new ArrayList<>();

    public static synchronized NewFacebookManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NewFacebookManager();
        }
        return INSTANCE;
    }

    /**
     * Sets the app id and renews a stored token that has expired.
     */
    public void initAccessToken(Context context, int appIdResource) {
        // The app id is set first, so the SDK has it when it refreshes the token.
        FacebookSdk.setApplicationId(context.getString(appIdResource));
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && token.isExpired()) {
            // Asynchronous: the token is still expired when this returns; a tracker sees the
            // renewal.
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /**
     * Calls back whenever the access token changes.
     */
    public void startTracking(ICallback onChange) {
        // Only one tracker at a time: the earlier one is stopped and stops calling back.
        stopTracking();
        tracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                onChange.callback();
            }
        };
    }

    public void stopTracking() {
        if (tracker != null) {
            tracker.stopTracking();
            tracker = null;
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();
        // Posted right after logOut returns; the event carries no data.
        EventBus.getInstance().post(new OnLogoutDoneEvent());
    }

    /**
     * Asks for the permissions the logged-in user has not granted yet; without a login they are asked for at
     * login. The callback gets whether the permissions are there (or will be asked for).
     */
    public void requestPermissions(Activity activity, CallbackManager callbackManager, Collection<String> permissions, LoginCallback<Boolean> callback) {
        // Kept even when no login follows, so the next login asks for them.
        this.permissions = permissions;
        AccessToken token = AccessToken.getCurrentAccessToken();
        // No token: the permissions are asked for at the next login. All granted already: no
        // dialog is shown.
        if (token == null || token.getPermissions().containsAll(permissions)) {
            callback.onResult(true);
            return;
        }
        login(activity, callbackManager, callback);
    }

    /**
     * Logs in with the permissions last asked for; the callback gets whether it worked.
     */
    public void login(Activity activity, CallbackManager callbackManager, LoginCallback<Boolean> callback) {
        // The result arrives through callbackManager, so the activity has to forward its activity
        // results to it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                callback.onResult(true);
            }

            @Override
            public void onCancel() {
                // Cancel and error both give false; the cause is not passed on.
                callback.onResult(false);
            }

            @Override
            public void onError(FacebookException error) {
                callback.onResult(false);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Checks the user in at the given Facebook page; done is called when Facebook took it.
     */
    public void checkIn(Activity activity, CallbackManager callbackManager, String pageId, ICallback done) {
        JSONObject post = new JSONObject();
        try {
            post.put("place", pageId);
        } catch (JSONException e) {
            // done is never called if the post body cannot be built.
            return;
        }
        // On an error nothing is reported: done runs only for an answer without one.
        GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/feed", post, response -> {
            if (response.getError() == null) {
                done.callback();
            }
        }).executeAsync();
    }

    /**
     * The user's friends who use the app; null on failure (shown to the user when asked).
     */
    public void requestFriends(Activity activity, CallbackManager callbackManager, boolean showDialogOnFailure, IValueCallback<org.json.JSONArray> callback) {
        GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), (friends, response) -> {
            if (response.getError() != null && showDialogOnFailure) {
                Toast.makeText(activity, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            // On failure the callback gets null, whether or not the toast was shown.
            callback.callback(response.getError() == null ? friends : null);
        }).executeAsync();
    }

    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Null when nobody is logged in; the same holds for getID.
        return token == null ? null : token.getToken();
    }

    public String getID() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }

    public String getProfilePicture() {
        Profile profile = Profile.getCurrentProfile();
        // Null without a loaded profile; the picture is requested at 200 by 200.
        return profile == null ? null : profile.getProfilePictureUri(200, 200).toString();
    }
}
