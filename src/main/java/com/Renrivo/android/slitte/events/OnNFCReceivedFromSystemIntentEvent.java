/*
 * Wraps an NFC intent delivered by the system so it can be passed along as an event; creating one
 * writes a verbose log entry.
 */
package com.Renrivo.android.slitte.events;

import android.content.Intent;

import com.renrivo.utilities.logger.Log;

public class OnNFCReceivedFromSystemIntentEvent {
	
private static final String TAG = OnNFCReceivedFromSystemIntentEvent.class.getCanonicalName();
	
	Intent m_intent;
	
	public OnNFCReceivedFromSystemIntentEvent(Intent intent){
		Log.v(TAG, "OnNFCReceivedFromSystemIntentEvent");
		this.m_intent = intent;
	}
	
	public Intent getIntent(){
		return this.m_intent;
	}
}
