package com.Renrivo.android.slitte;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SlitteActivity$21 implements Callback {
    final SlitteActivity this$0;
    final String val$additionParam;
    final Bundle val$bundle;
    final Map val$headers;
    final MyChaynsPushData val$myChaynsPushData;

    SlitteActivity$21(SlitteActivity slitteActivity, String string2, MyChaynsPushData myChaynsPushData, Map map, Bundle bundle) {
        this.this$0 = slitteActivity;
        this.val$additionParam = string2;
        this.val$myChaynsPushData = myChaynsPushData;
        this.val$headers = map;
        this.val$bundle = bundle;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException iOException) {
        Log.v(SlitteActivity.TAG, iOException, "Failed to send ");
        if (this.val$additionParam != null) {
            this.this$0.externalUrl = this.this$0.externalUrl + this.val$additionParam;
        }
        if (this.this$0.chaynsSiteColorMode != null && this.this$0._colorMode != null) {
            this.this$0.chaynsSiteColorMode = ColorManager.MODE.LIGHT;
            this.this$0.setBackgroundColor(this.this$0._colorMode);
        } else if (this.val$myChaynsPushData != null) {
            this.this$0.chaynsSiteMainColor = "#" + this.val$myChaynsPushData.getColor();
            this.this$0.setBackgroundColor(String.valueOf(this.val$myChaynsPushData.getColorMode()));
        } else {
            this.this$0.sendChaynsSiteDesignRequest(this.this$0.siteId);
        }
        this.this$0.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (SlitteActivity$21.this.this$0.login && !SlitteActivity$21.this.this$0.noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(SlitteActivity$21.this.this$0.siteId)) {
                    MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
                    myChaynsPushContents.setEnabled(true);
                    myChaynsPushContents.setSiteId(SlitteActivity$21.this.this$0.siteId);
                    MyChaynsPushData myChaynsPushData = new MyChaynsPushData(myChaynsPushContents);
                    MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, () -> {});
                }
                if (SlitteActivity$21.this.this$0.webviewChaynsSite != null) {
                    SlitteActivity$21.this.this$0.webviewChaynsSite.loadUrl(SlitteActivity$21.this.this$0.externalUrl, SlitteActivity$21.this.val$headers, SlitteActivity$21.this.this$0.siteId, SlitteActivity$21.this.val$bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
                }
            }
        });
        if (this.val$bundle.getByteArray("icon") != null) {
            byte[] arrby = this.val$bundle.getByteArray("icon");
            if (arrby != null) {
                this.this$0.centerIconDrawable = BitmapFactory.decodeByteArray(arrby, 0, arrby.length);
            }
        }
        this.this$0.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (SlitteActivity$21.this.this$0.centerIconDrawable == null) {
                    SlitteActivity$21.this.this$0.centerIcon.setImageDrawable(null);
                } else {
                    SlitteActivity$21.this.this$0.pbChaynsWebview.setVisibility(8);
                    SlitteActivity$21.this.this$0.centerIcon.setImageBitmap(SlitteActivity$21.this.this$0.centerIconDrawable);
                }
            }
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        response.close(); // only the status and the final address are used
        if (response.code() != 200) {
            if (this.val$additionParam != null) {
                this.this$0.externalUrl = this.this$0.externalUrl + this.val$additionParam;
            }
            this.this$0.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if (SlitteActivity$21.this.this$0.webviewChaynsSite == null) {
                        return;
                    }
                    SlitteActivity$21.this.this$0.webviewChaynsSite.loadUrl(SlitteActivity$21.this.this$0.externalUrl, SlitteActivity$21.this.val$headers, SlitteActivity$21.this.this$0.siteId, SlitteActivity$21.this.val$bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
                }
            });
            if (this.val$bundle.getByteArray("icon") != null) {
                byte[] arrby = this.val$bundle.getByteArray("icon");
                if (arrby != null) {
                    this.this$0.centerIconDrawable = BitmapFactory.decodeByteArray(arrby, 0, arrby.length);
                }
            }
            this.this$0.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if (SlitteActivity$21.this.this$0.centerIconDrawable == null) {
                        SlitteActivity$21.this.this$0.centerIcon.setImageDrawable(null);
                    } else {
                        SlitteActivity$21.this.this$0.pbChaynsWebview.setVisibility(8);
                        SlitteActivity$21.this.this$0.centerIcon.setImageBitmap(SlitteActivity$21.this.this$0.centerIconDrawable);
                    }
                }
            });
            return;
        }
        this.this$0.externalUrl = response.request().url().toString();
        if (this.val$additionParam != null) {
            this.this$0.externalUrl = this.this$0.externalUrl + this.val$additionParam;
        }
        this.this$0.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                if (SlitteActivity$21.this.this$0.webviewChaynsSite == null) {
                    return;
                }
                SlitteActivity$21.this.this$0.webviewChaynsSite.loadUrl(SlitteActivity$21.this.this$0.externalUrl, SlitteActivity$21.this.val$headers, SlitteActivity$21.this.this$0.siteId, SlitteActivity$21.this.val$bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION"));
            }
        });
        MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(this.this$0.siteId);
        if (myChaynsPushData != null) {
            return;
        }
        if (this.this$0.login && !this.this$0.noPushNotification && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(this.this$0.siteId)) {
            MyChaynsPushContents myChaynsPushContents = new MyChaynsPushContents();
            myChaynsPushContents.setEnabled(true);
            myChaynsPushContents.setSiteId(this.this$0.siteId);
            myChaynsPushData = new MyChaynsPushData(myChaynsPushContents);
            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, () -> {});
        } else {
            this.this$0.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if (SlitteActivity$21.this.this$0.centerIconDrawable == null) {
                        SlitteActivity$21.this.this$0.centerIcon.setImageDrawable(null);
                    } else {
                        SlitteActivity$21.this.this$0.pbChaynsWebview.setVisibility(8);
                        SlitteActivity$21.this.this$0.centerIcon.setImageBitmap(SlitteActivity$21.this.this$0.centerIconDrawable);
                    }
                }
            });
        }
    }
}
