/*
 * Shows an alias/password login and, when the intent asks for it, a Facebook button; both hand
 * their credentials to LoginManager to open a session. A static Instance lets other code reach the
 * live screen: onCreate sets it and marks the login screen as started in LoginManager, and
 * onDestroy undoes both only if this activity is still the registered one. Facebook results come
 * back through onActivityResult into the CallbackManager that was also given to
 * silentFacebookConnect, so its callback can turn the response token into a session.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.facebook.CallbackManager;

import java.util.ArrayList;

/**
 * The login screen: alias and password, and the Facebook login when the intent asks for it. Started hidden
 * (INTENT_EXTRA_SHOW_DIALOG false) it lets the screen below take touches and keys until showLoginActivity.
 * LoginManager finishes it once the login succeeded.
 */
public class TobitLoginActivity extends AppCompatActivity {
    public static final int GOOGLE_RESULTCODE = 9001;
    /**
     * Both bits are added and cleared as one mask, so showLoginActivity clears exactly what
     * onCreate set.
     */
    private static final int HIDDEN = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    /**
     * Points at the most recently created login screen; null once that screen is destroyed.
     */
    private static TobitLoginActivity Instance;

    /**
     * Must be the same manager passed to silentFacebookConnect, since onActivityResult routes the
     * Facebook result through it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private ArrayList<String> fbPermissions;
    private View loginDialog;
    private View waitCursor;

    public static TobitLoginActivity getInstance() {
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        LoginManager.getInstance().setLoginActivityStarted(true);
        setContentView(R.layout.activity_tobitlogin);
        loginDialog = findViewById(R.id.llLoginDialog);
        waitCursor = findViewById(R.id.pbWaitCursor);
        EditText alias = findViewById(R.id.etAlias);
        EditText password = findViewById(R.id.etPassword);
        // The fields are read when the button is tapped, so the current text is sent, not the text
        // at creation.
        findViewById(R.id.btnLogin).setOnClickListener(v -> LoginManager.getInstance()
                .openTobitSession(this, getPackageName(), alias.getText().toString(), password.getText().toString()));

        // May be null when the intent has no list; the click reads this field when tapped, so
        // setFBPermissions can replace it beforehand.
        fbPermissions = getIntent().getStringArrayListExtra("INTENT_EXTRA_PERMISSIONS");
        View facebook = findViewById(R.id.btnFacebook);
        facebook.setVisibility(getIntent().hasExtra("INTENT_EXTRA_LOGIN_TYPE_FACEBOOK") ? View.VISIBLE : View.GONE);
        // The response is cast to AuthLoginResponse, and its token opens a Facebook-type session.
        facebook.setOnClickListener(v -> LoginManager.getInstance().silentFacebookConnect(this, callbackManager, fbPermissions,
                response -> LoginManager.getInstance().openTobitSession(LoginTypes.Facebook, ((AuthLoginResponse) response).getToken())));

        // The extra defaults to true, so an intent without it shows the dialog at once.
        if (getIntent().getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", true)) {
            showLoginActivity();
        } else {
            loginDialog.setVisibility(View.GONE);
            getWindow().addFlags(HIDDEN);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced Instance; only the registered one clears it and
        // resets LoginManager's started flag.
        if (Instance == this) {
            Instance = null;
            LoginManager.getInstance().setLoginActivityStarted(false);
        }
        super.onDestroy();
    }

    public void showLoginActivity() {
        getWindow().clearFlags(HIDDEN);
        loginDialog.setVisibility(View.VISIBLE);
    }

    public void setFBPermissions(ArrayList<String> fbPermissions) {
        this.fbPermissions = fbPermissions;
    }

    public void showWaitCursor() {
        waitCursor.setVisibility(View.VISIBLE);
    }

    public void hideWaitCursor() {
        waitCursor.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the Facebook login flow can complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
