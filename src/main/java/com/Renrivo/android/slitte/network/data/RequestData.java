/*
 * Collects the identifying and session values that a network request carries and turns them into
 * one JSON object. Callers fill fields through the setters in any order, then call toJSON, which
 * reads every field as it stands at that moment. Fields never set go out as Java defaults: int
 * values appear as 0, and null strings drop out of the object.
 */
package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.slitte.data.model.DeviceData;
import com.renrivo.utilities.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestData {

    private static final String TAG = RequestData.class.getName();

    private String m_strSiteId;
    private String m_strAppVersion;
    private String m_strAppName;
    private String m_strOSName;
    private String m_strFBUserId;
    private String m_strFBAccessToken;
    private int m_iLanguageId;
    private DeviceData m_DeviceData;
    private String m_strPersonID;
    private int m_iLocationID;
    /**
     * Serialized under a key whose name differs from this field's. It has a setter but no getter,
     * so toJSON is the only place it is read.
     */
    private String m_webToken;

    /**
     * Like the web token, the site ID has no getter and is read only by toJSON.
     */
    public void setSiteId(String strSiteId) {
        m_strSiteId = strSiteId;
    }

    public String getAppVersion() {
        return m_strAppVersion;
    }

    public void setAppVersion(String strAppVersion) {
        m_strAppVersion = strAppVersion;
    }

    public String getAppName() {
        return m_strAppName;
    }

    public void setAppName(String strAppName) {
        m_strAppName = strAppName;
    }

    public String getOSName() {
        return m_strOSName;
    }

    public void setOSName(String strOSName) {
        m_strOSName = strOSName;
    }

    public String getFBUserID() {
        return m_strFBUserId;
    }

    public void setFBUserId(String strFBUserId) {
        m_strFBUserId = strFBUserId;
    }

    public String getFBAccessToken() {
        return m_strFBAccessToken;
    }

    public void setFBAccessToken(String strFBAccessToken) {
        m_strFBAccessToken = strFBAccessToken;
    }

    public int getLanguageId() {
        return m_iLanguageId;
    }

    public void setLanguageId(int iLanguageId) {
        m_iLanguageId = iLanguageId;
    }

    public DeviceData getDeviceData() {
        return m_DeviceData;
    }

    public void setDeviceData(DeviceData deviceData) {
        m_DeviceData = deviceData;
    }

    public void setPersonID(String strPersonID) {
        m_strPersonID = strPersonID;
    }

    public String getPersonID() {
        return m_strPersonID;
    }

    public int getLocationID() { return m_iLocationID; }

    public void setLocationID(int iLocationID) { m_iLocationID = iLocationID; }

    public void setWebToken(String strWebToken) { m_webToken = strWebToken; }

    /**
     * Builds a new object on each call, so setter calls made afterwards don't change an object
     * that was already returned.
     */
    public JSONObject toJSON() {
        Log.v(TAG, "toJson");
        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put("SiteID", m_strSiteId);
            ret.put("AppVersion", m_strAppVersion);
            ret.put("AppName", m_strAppName);
            ret.put("OSName", m_strOSName);
            ret.put("FBUserID", m_strFBUserId);
            ret.put("FBAccessToken", m_strFBAccessToken);
            // Int fields are always written, as 0 if never set, unlike null strings, which
            // org.json's put drops as keys.
            ret.put("LanguageID", m_iLanguageId);
            ret.put("LocationID", m_iLocationID);
            ret.put("PersonID", m_strPersonID);
            ret.put("TobitAccessToken", m_webToken);

            // Device data is nested as its own JSON object; putting null removes the key, so a
            // missing device leaves DeviceData out rather than writing a JSON null.
            if(m_DeviceData != null) {
                ret.put("DeviceData", m_DeviceData.toJSON());
            } else {
                ret.put("DeviceData", null);
            }
        } catch (JSONException e) {
            // A JSONException from any put or from the nested device conversion discards the
            // partial object, so callers must handle a null result.
            e.printStackTrace();
            return null;
        }

        return ret;
    }
}
