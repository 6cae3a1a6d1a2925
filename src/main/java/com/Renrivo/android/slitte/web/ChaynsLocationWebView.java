package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactoryMyChaynsExtension;
import com.google.gson.Gson;

import java.util.Map;

/**
 * The web view of a site, with JavaScript, DOM storage and geolocation on. The page reaches the app's web calls
 * through the JavaScript interface {@link #JS_INTERFACE} ({@link WebCalls}).
 */
public class ChaynsLocationWebView extends WebView implements IChaynsWebView {
    /**
     * Pages call the web calls through this global name. Renaming it breaks every page that uses
     * it.
     */
    public static final String JS_INTERFACE = "SlitteWebCalls";

    private final ChaynsBluetoothFactoryMyChaynsExtension bluetoothExtension = new ChaynsBluetoothFactoryMyChaynsExtension();

    @SuppressLint("SetJavaScriptEnabled")
    public ChaynsLocationWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);
        // Interface methods run on a WebView background thread, which is why each web call posts
        // to the UI thread.
        addJavascriptInterface(new WebCalls(), JS_INTERFACE);
    }

    @Override
    public Activity getActivity() {
        // The view must be created with an Activity context; the cast throws otherwise.
        return (Activity) getContext();
    }

    public void loadUrl(String url, Map<String, String> headers, String siteId, boolean forceSelectLocation) {
        loadUrl(url, headers);
    }

    // a call's answer: the page's function called with the value as JSON
    private <T> Callback<T> answer(String function) {
        // evaluateJavascript must run on the UI thread. The function name is inserted into the
        // script as given, e.g. "cb" with a list holding "a" runs cb(["a"]).
        return value -> getActivity().runOnUiThread(() -> evaluateJavascript(function + "(" + new Gson().toJson(value) + ")", null));
    }

    /**
     * The web calls; each takes the name of the page's function that gets the answer.
     */
    public class WebCalls {
        @JavascriptInterface
        public void findBleDevices(boolean start, int filter, String dialogMessage, String callback) {
            getActivity().runOnUiThread(() -> bluetoothExtension.startBlePersonSearch(start, answer(callback), filter, ChaynsLocationWebView.this, dialogMessage));
        }

        @JavascriptInterface
        public void getBleDevices(int filter, String callback) {
            getActivity().runOnUiThread(() -> bluetoothExtension.getBleDevices(answer(callback), filter, ChaynsLocationWebView.this));
        }

        @JavascriptInterface
        public void authProvidersLogin(String provider, String callback) {
            // provider must be the exact name of an AuthProvider constant; valueOf throws for any
            // other text.
            getActivity().runOnUiThread(() -> LoginManager.getInstance().authProviderLogin(getActivity(), AuthProvider.valueOf(provider), answer(callback)));
        }
    }

    public class ChaynsLocationWebChromeClient extends WebChromeClient {
    }
}
