/*
 * Holds the access code from a PayPal login for passing along as an event.
 */
package com.Renrivo.android.slitte.events;

public class OnPaypalLoggedInEvent {
	private String accessCode = null;
	
	public OnPaypalLoggedInEvent(String code){
		this.accessCode = code;
	}
	
	public String getAccessCode(){
		return this.accessCode;
	}
}
