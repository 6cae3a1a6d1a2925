package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * Shown when the app can only be used logged in and nobody is: a login button, until the login is there.
 */
public class ForceLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setText(R.string.login);
        login.setOnClickListener(v -> LoginManager.getInstance().login(this, false));
        setContentView(login);
        // Registered in onCreate and unregistered in onDestroy, so a login finished in another
        // screen still closes this one.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onLoggedIn(OnLoggedInEvent event) {
        // A logged-out event keeps the screen open; only a login ends it.
        if (event.isLoggedIn()) {
            finish();
        }
    }
}
