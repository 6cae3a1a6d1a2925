/*
 * Requests tokens from a v2 login service for a SessionV2: short, device-access, long and ID
 * tokens, plus long-token renewal. Each public method returns null for a null session and
 * otherwise calls sendRequest with an action path, an HTTP method and a TokenTypes value. That
 * value goes into the JSON body and also decides which Authorization header is sent. sendRequest
 * returns a response marked SUCCESS on a 200 reply, one marked ERROR_UNAUTHORIZED on 401, and null
 * otherwise, logging failures instead of throwing them.
 */
package com.Renrivo.android.sdk.login.tobit.network;

import android.text.TextUtils;
import android.util.Base64;

import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewFBRequestV2;
import com.Renrivo.android.sdk.login.tobit.models.json.response.ResponseStatusCode;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponseV2;
import com.Renrivo.android.sdk.login.utils.JWTUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;
import com.renrivo.utilities.logger.LogstashData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class TobitLoginNetV2 {

    /**
     * Each constant's number is serialized into the request body as the requested token type;
     * sendRequest compares these numbers to choose the headers.
     */
    public enum TokenTypes {
        USER_TOKEN(1),
        /**
         * <p>
         * Is used to get a new long token.
         * </p>
         */
        RENEW_TOKEN(4),
        ID_TOKEN(5),
        DEVICE_TOKEN(7);
        private int value;

        TokenTypes(final int v) {
            this.value = v;
        }

        public int getValue() {
            return this.value;
        }
    }

    private final String TAG = TobitLoginNetV2.class.getName();

    private final String DEVICE_ACCESS_TOKEN = "device_access_token";

    /**
     * Action paths such as "token" or "token/renew" are appended to this prefix; the
     * sdk.login.v2.url system property, when set, replaces it.
     */
    private static final String BASE_URL = "https://auth.login-service.example/v2/";

    public TobitLoginResponseV2 getShortToken(final SessionV2 session) { // returns short token
        if (session == null) {
            return null;
        }
        return sendRequest(session, "token", null, "POST", TokenTypes.USER_TOKEN);
    }

    public TobitLoginResponseV2 getDeviceAccessToken(final SessionV2 session) {
        if (session == null) {
            return null;
        }
        // This uses the same body and endpoint as getShortToken; the DeviceToken login type only
        // switches the bearer credential from the long token to the device token.
        return sendRequest(session, "token", LoginTypes.DeviceToken, "POST", TokenTypes.USER_TOKEN);
    }

    public TobitLoginResponseV2 renewLongToken(final SessionV2 session) { // returns long token
        if (session == null) {
            return null;
        }

        // prevent renewing device identifier token
        try {
            // The long token is decoded as a JWT payload and its numeric type claim is checked, so
            // a token of type 7 (DEVICE_TOKEN) is never renewed and yields null. If decoding or
            // parsing fails, the exception is only printed and renewal still goes ahead.
            JSONObject data = new JSONObject(JWTUtils.decoded(session.getLongToken()));
            if (data.getInt("type") == TokenTypes.DEVICE_TOKEN.getValue()) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final LogData additionalLogData = new LogData();
        additionalLogData.add("identifier", session.getDeviceIdentifier());
        if (session.getLongToken() != null) {
            additionalLogData.add("LongToken", session.shortenToken(session.getLongToken()));
        }
        Log.i(TAG, "Renewing LongToken...", additionalLogData);
        // Renewal uses GET, so the JSON body built in sendRequest is never written, and the long
        // token travels only in the bearer header.
        return sendRequest(session, "token/renew", null, "GET", TokenTypes.USER_TOKEN);
    }


    public TobitLoginResponseV2 getLongToken(final SessionV2 session, LoginTypes loginTypes) { // returns long token
        if (session == null) {
            return null;
        }
        // RENEW_TOKEN makes sendRequest authenticate with the access token or with alias and
        // password, and name the provider for non-Tobit login types.
        return sendRequest(session, "token", loginTypes, "POST", TokenTypes.RENEW_TOKEN);
    }

    public TobitLoginResponseV2 getIdToken(final SessionV2 session) {  // returns id token
        if (session == null) {
            return null;
        }
        return sendRequest(session, "token", null, "POST", TokenTypes.ID_TOKEN);
    }

    private TobitLoginResponseV2 sendRequest(SessionV2 session, String action, LoginTypes usedLoginType, String method, TokenTypes type) {
        BufferedReader reader = null;
        InputStream in = null;
        TobitLoginResponseV2 response = null;
        int responseCode = -1;
        UUID requestUid = null;

        final TobitRenewFBRequestV2 request = new TobitRenewFBRequestV2(session.getLocationID(), type.getValue());

        // The hash flag is set only for Tobit logins whose password is present and not yet hashed;
        // a null password or any other login type leaves it unset.
        if (session.getLoginType() == LoginTypes.Tobit && session.getPassword() != null && session.isPasswordNotHashed() == false) {
            request.setHash(true);
        }

        final ObjectMapper objectMapper = new ObjectMapper();
        // Field visibility ANY lets Jackson serialize the request's fields directly, without
        // getters. If serialization fails, jsonString stays null.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(request);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            final HttpURLConnection httpcon = (HttpURLConnection) new URL(System.getProperty("sdk.login.v2.url", BASE_URL) + action).openConnection();
            httpcon.setDoInput(true);
            httpcon.setRequestMethod(method);

            // USER_TOKEN sends the device token for DeviceToken logins and the long token
            // otherwise, and ID_TOKEN sends the short token. DEVICE_TOKEN matches no branch and
            // sends no Authorization header.
            if (type.getValue() == TokenTypes.USER_TOKEN.getValue()) {
                if (usedLoginType == LoginTypes.DeviceToken) {
                    httpcon.setRequestProperty("Authorization", "Bearer " + session.getDeviceToken());
                } else {
                    httpcon.setRequestProperty("Authorization", "Bearer " + session.getLongToken());
                }
            } else if (type.getValue() == TokenTypes.RENEW_TOKEN.getValue()) {
                if (session.getAccessToken() != null) {
                    httpcon.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
                } else {
                    // With no access token, Basic auth encodes "alias:password" in Base64; NO_WRAP
                    // keeps the result on one line so the header value has no line breaks.
                    httpcon.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((session.getAlias() + ":" + session.getPassword()).getBytes(), Base64.NO_WRAP));
                }
                // The provider header is added only for non-Tobit login types and carries the enum
                // constant's name.
                if (usedLoginType != LoginTypes.Tobit) {
                    httpcon.setRequestProperty("X-Authorization-Provider", usedLoginType.name());
                }
            } else if (type.getValue() == TokenTypes.ID_TOKEN.getValue()) {
                httpcon.setRequestProperty("Authorization", "Bearer " + session.getShortToken());
            }

            // Only POST enables output and declares a JSON body; GET requests instead send
            // no-cache.
            if (method.equals("POST")) {
                httpcon.setDoOutput(true);
                httpcon.setRequestProperty("Accept-Encoding", "gzip,deflate");
                httpcon.setRequestProperty("Content-Type", "application/json");
            } else {
                httpcon.setRequestProperty("Cache-Control", "no-cache");
                httpcon.setRequestProperty("Content-Type", "Accept: *");
            }
            httpcon.setRequestProperty("Connection", "Keep-Alive");
            httpcon.setConnectTimeout(120000);
            httpcon.setReadTimeout(120000);

            final int locationId = session.getLocationID();


            final String siteId = session.getSiteID();

            // Location ID 378 selects the first prefix and every other ID the second. The agent
            // then reads prefix, app version, and location and site ID in parentheses.
            final String identifier = locationId == 378 ? " mychayns/" : " chayns/";
            httpcon.setRequestProperty("User-Agent", identifier + session.getAppVersion() + " (App; " + locationId + "; " + siteId + ")");

            if (method.equals("POST")) {
                // The body is written only when serialization produced non-empty text; otherwise
                // the POST goes out with no body.
                if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
                    final OutputStream os = httpcon.getOutputStream();
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonString);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }
            httpcon.connect();
            // A name-based UUID is derived from the X-Request-Id header bytes, so one header value
            // always maps to the same UUID in logs. If the header is absent, getBytes throws and
            // the outer catch logs the failure.
            requestUid = UUID.nameUUIDFromBytes(httpcon.getHeaderField("X-Request-Id").getBytes());
            try {
                responseCode = httpcon.getResponseCode();
                if (responseCode == 200) {
                    in = httpcon.getInputStream();
                    final String contentEncoding = httpcon.getHeaderField("Content-Encoding");
                    final String cacheControl = httpcon.getHeaderField("Cache-Control");

                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(in);
                    }

                    reader = new BufferedReader(new InputStreamReader(in));

                    final StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    if (sb.length() > 0) {
                        try {
                            response = new TobitLoginResponseV2(new JSONObject(sb.toString()));
                            response.setStatus(ResponseStatusCode.SUCCESS);
                            // The max-age value is taken from each Cache-Control part that
                            // contains "max-age" by keeping only its digits. For "no-cache,
                            // max-age=3600" the part " max-age=3600" gives 3600. If several parts
                            // match, the last one wins, and a part with no digits is logged and
                            // skipped.
                            if (cacheControl != null && !TextUtils.isEmpty(cacheControl)) {
                                String[] cacheControlParts = cacheControl.split(",");
                                if (cacheControlParts.length > 0) {
                                    for (final String cacheControlPart : cacheControlParts) {
                                        if (cacheControlPart.contains("max-age")) {
                                            try {
                                                response.setCacheControl(Integer.parseInt(cacheControlPart.replaceAll("[^0-9]", "")));
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Invalid max-age: " + ex.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final Throwable t) {
                            // If TobitLoginResponseV2 cannot be built from the body, the error is
                            // logged and the result is null despite the 200 status.
                            Log.e(TAG, "Failed to cast response to TobitLoginResponseV2: " + t.getMessage());
                        }
                    }
                } else {
                    // The failure log carries the shortened long token, the device identifier and
                    // the request UID, plus the person ID only when it is not empty.
                    String personId = session.getShortTokenData().getPersonID();
                    if (!TextUtils.isEmpty(personId)) {
                        Log.e(TAG, "Request not successful with code: " + responseCode + ", LongTermToken: " + session.shortenToken(session.getLongToken()), new LogstashData().setIdentifier(session.getDeviceIdentifier()).setRequestUid(requestUid).setPersonId(personId));
                    } else {
                        Log.e(TAG, "Request not successful with code: " + responseCode + ", LongTermToken: " + session.shortenToken(session.getLongToken()), new LogstashData().setIdentifier(session.getDeviceIdentifier()).setRequestUid(requestUid));
                    }
                    // Only 401 produces a response object, so callers can tell a rejected
                    // credential from other failures, which return null.
                    if (responseCode == 401) {
                        response = new TobitLoginResponseV2();
                        response.setStatus(ResponseStatusCode.ERROR_UNAUTHORIZED);
                    }
                }
            } catch (final Exception e) {
                // The log detail depends on what is known: with no device identifier the message
                // is plain, otherwise the identifier is attached, plus the request UID once it is
                // set. responseCode stays -1 if no status was received.
                if (session.getDeviceIdentifier() == null) {
                    Log.e(TAG, "Request Failed during execution with code: " + responseCode + ", " + e.getMessage());
                } else if (requestUid != null) {
                    Log.e(TAG, "Request Failed during execution with code: " + responseCode + "," + e.getMessage(), new LogstashData().setIdentifier(session.getDeviceIdentifier()).setRequestUid(requestUid));
                } else {
                    Log.e(TAG, "Request Failed during execution with code: " + responseCode + "," + e.getMessage(), new LogstashData().setIdentifier(session.getDeviceIdentifier()));
                }
            } finally {
                // The stream and the reader are closed separately, so a failure closing one does
                // not skip the other.
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (final Exception e) {
            // This outer catch handles failures before the response stage, such as opening the
            // connection or writing the body, and logs them in the same three forms as the inner
            // catch.
            if (session.getDeviceIdentifier() == null) {
                Log.e(TAG, "Request Failed during execution with code: " + responseCode + ", " + e.getMessage());
            } else if (requestUid != null) {
                Log.e(TAG, "Request Failed during execution with code: " + responseCode + "," + e.getMessage(), new LogstashData().setIdentifier(session.getDeviceIdentifier()).setRequestUid(requestUid));
            } else {
                Log.e(TAG, "Request Failed during execution with code: " + responseCode + "," + e.getMessage(), new LogstashData().setIdentifier(session.getDeviceIdentifier()));
            }
        }

        return response;
    }
}
