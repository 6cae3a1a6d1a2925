package com.Renrivo.android.slitte;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsLocationWebView;

class SlitteActivity$20 extends ChaynsLocationWebView.ChaynsLocationWebChromeClient {
    final SlitteActivity this$0;

    SlitteActivity$20(SlitteActivity slitteActivity,ChaynsLocationWebView location) {
        location.super();
        this.this$0 = slitteActivity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.this$0.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams);
        return true;
    }
    @Override
    public void onGeolocationPermissionsShowPrompt(String string, GeolocationPermissions.Callback callback) {
        this.this$0.geoLocationCallback = callback;
        this.this$0.geoLocationString = string;
        PermissionManager.checkPermission(this.this$0, PermissionManager.PERMISSIONS.LOCATION,
                granted -> SlitteActivity$20.this.this$0.geoLocationCallback.invoke(SlitteActivity$20.this.this$0.geoLocationString, true, granted));
    }

    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        this.this$0.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // only the site that the app opened gets camera and microphone
                Uri site = Uri.parse(String.valueOf(SlitteActivity$20.this.this$0.externalUrl));
                Uri origin = permissionRequest.getOrigin();
                if (site.getScheme() != null && site.getScheme().equals(origin.getScheme()) && String.valueOf(site.getAuthority()).equals(origin.getAuthority())) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        });
    }

}
