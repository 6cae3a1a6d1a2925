/*
 * Holds the access code from an Apple login for passing along as an event.
 */
package com.Renrivo.android.slitte.events;

public class OnAppleLoggedInEvent {
	private String accessCode = null;
	
	public OnAppleLoggedInEvent(String code){
		this.accessCode = code;
	}
	
	public String getAccessCode(){
		return this.accessCode;
	}
}
