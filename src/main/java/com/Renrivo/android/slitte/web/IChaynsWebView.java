package com.Renrivo.android.slitte.web;

import android.app.Activity;

public interface IChaynsWebView {
    /**
     * The hosting Activity, used to reach the UI thread and as the login context.
     */
    Activity getActivity();
}
