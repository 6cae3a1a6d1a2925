package com.Renrivo.android.slitte.events;

/**
 * Event for Instagram Login OAuth.
 */
public class OnInstaLoggedInEvent {
    //region members
    private String accessCode = null;
    //endregion

    /**
     * Constructor that sets the needed access code from Instagram.
     *
     * @param code access code from Instagram.
     */
    public OnInstaLoggedInEvent(String code) {
        // Stored as given; a null code stays null.
        this.accessCode = code;
    }

    /**
     * Retrieves the access code.
     *
     * @return access code.
     */
    public String getAccessCode() {
        return this.accessCode;
    }
}
