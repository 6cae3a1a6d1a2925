/*
 * Sends login-renewal calls to a remote login service and turns the JSON reply into a
 * TobitLoginResponse. The two public methods each build a different request body from the Session
 * and hand it to sendRequest. sendRequest POSTs the body as UTF-8 JSON to the base URL plus an
 * action name. A null session, a non-200 status or a bad body all end in a null result rather than
 * a thrown exception.
 */
package com.Renrivo.android.sdk.login.tobit.network;

import com.Renrivo.android.sdk.login.tobit.models.Session;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewFBRequest;
import com.Renrivo.android.sdk.login.tobit.models.json.request.TobitRenewRequest;
import com.Renrivo.android.sdk.login.tobit.models.json.response.TobitLoginResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class TobitLoginNet {

	/**
	 * sendRequest appends the action name directly to this prefix, so the prefix, or any
	 * sdk.login.url system property that replaces it, must end with a slash.
	 */
	private static final String BASE_URL = "https://sub34.login-service.example/Login/";

	public TobitLoginResponse renew(Session session) {

		if (session == null) {
			return null;
		}
		TobitRenewRequest content = new TobitRenewRequest(session.getWebToken(), session.getAlias(), session.getPassword(), session.getLocationID());

		TobitLoginResponse response = null;
		try {
			// sendRequest already catches its own I/O errors; this catch covers failures outside
			// it, such as in toJson, so callers still get null.
			response = sendRequest(content.toJson(), "Renew");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	public TobitLoginResponse renewFB(Session session) {

		if (session == null) {
			return null;
		}

		// Unlike renew, this body carries the session's access token instead of alias and
		// password, and it is posted to the RenewFB action.
		TobitRenewFBRequest content = new TobitRenewFBRequest(session.getWebToken(), session.getAccessToken(), session.getLocationID());

		TobitLoginResponse response = null;
		try {
			response = sendRequest(content.toJson(), "RenewFB");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	private TobitLoginResponse sendRequest(JSONObject content, String requestType) {


		HttpURLConnection httpcon = null;
		BufferedReader reader = null;
		InputStream in = null;

		TobitLoginResponse response = null;

		try {
			URL url = new URL(System.getProperty("sdk.login.url", BASE_URL)+requestType);
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setDoInput(true);
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("Accept-Encoding", "gzip,deflate");
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Connection", "Keep-Alive");
			// Both timeouts are in milliseconds, so 120000 allows two minutes to connect and two
			// minutes for each read wait.
			httpcon.setConnectTimeout(120000);
			httpcon.setReadTimeout(120000);

			OutputStream os = httpcon.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			writer.write(content.toString());
			writer.flush();
			writer.close();
			os.close();
			httpcon.connect();

			// Only status 200 is read; any other status leaves response null without reading the
			// error stream.
			if(httpcon.getResponseCode() == 200) {
				in = httpcon.getInputStream();
				String contentEncoding = httpcon.getHeaderField("Content-Encoding");
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}

				reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder sb = new StringBuilder();
				String line;

				// Lines are joined without separators, which keeps a JSON document intact because
				// line breaks in it are only whitespace.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				if (sb.length() > 0) {
					try {
						// A body that is not a JSON object, or that TobitLoginResponse cannot be
						// built from, is printed and yields null.
						response = new TobitLoginResponse(new JSONObject(sb.toString()));
					} catch (final Throwable t) {
						t.printStackTrace();
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failure closing one does not skip the
			// rest, and disconnect runs on every path.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}
		return response;
	}
}
