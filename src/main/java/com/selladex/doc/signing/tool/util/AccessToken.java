/*
 * Requests an OAuth2 access token by POSTing the client id, username and password as a
 * form-encoded body to the configured endpoint. It returns the access_token field of the JSON
 * reply. Each call sends a new request and caches nothing.
 */
package com.selladex.doc.signing.tool.util;

import com.selladex.doc.signing.tool.exception.AccessTokenException;
import com.selladex.doc.signing.watch.folder.http.HTTPClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Gets an access token from the OAuth2 endpoint with the resource owner password grant.
 */
public class AccessToken {

	private String clientId;
	private String username;
	private String password;
	private String oauth2Endpoint;

	public AccessToken(final String clientId, final String username, final String password, final String oauth2Endpoint) {
		this.clientId = clientId;
		this.username = username;
		this.password = password;
		this.oauth2Endpoint = oauth2Endpoint;
	}

	/**
	 * Any answer other than 200 with an access_token throws AccessTokenException carrying the
	 * service's error_description.
	 */
	public String getAccessToken() throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/x-www-form-urlencoded");

		// Each value is URL-encoded as UTF-8, so characters such as & or = in the password cannot
		// split the form fields.
		String body = "grant_type=password"
				+ "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
				+ "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
				+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);

		HTTPClient client = new HTTPClient(oauth2Endpoint, reqHeaders);
		client.sendPOSTRequest(body.getBytes(StandardCharsets.UTF_8));

		// The reply is parsed before the status is checked. A reply that is not JSON fails with a
		// parse exception, and a JSON value other than an object fails with a cast exception, in
		// both cases instead of AccessTokenException.
		JSONObject responseJson = (JSONObject) new JSONParser().parse(new String(client.getBody(), StandardCharsets.UTF_8));
		String accessToken = (String) responseJson.get("access_token");
		if (client.getHttpStatus() != 200 || accessToken == null) {
			throw new AccessTokenException((String) responseJson.get("error_description"));
		}

		return accessToken;
	}
}
