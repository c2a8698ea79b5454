/*
 * Wraps the remote signing service's /csc/v0 REST endpoints, so callers can sign hashes with a
 * credential held on the server. Every method builds a JSON POST carrying the bearer token, sends
 * it through a new HTTPClient and parses the response body as JSON. A status other than the
 * expected one ends in a CscApiException. The only shared state is the token and base endpoint
 * fixed at construction. A signing run lists credential IDs, reads a credential's chain and
 * algorithm, may check the OTP mode and request an OTP, and authorizes to get a SAD. That SAD must
 * then be passed to signHash with the same hashes.
 */
package com.selladex.doc.signing.tool.csc;

import com.selladex.doc.signing.tool.exception.CscApiException;
import com.selladex.doc.signing.watch.folder.http.HTTPClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CscApi {

	private String accessToken;
	private String CscEndpoint;

	public CscApi(final String accessToken, final String CscEndpoint) {
		this.accessToken = accessToken;
		this.CscEndpoint = CscEndpoint;
	}

	/**
	 * Sends certificateType as clientData. On a 200 reply it copies the credentialIDs array into a
	 * String[]. Because the body is parsed before the status is checked, an error reply that is
	 * not JSON fails in parsing, not as a CscApiException.
	 */
	public String[] getCredentialIDs(final String certificateType) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("clientData", certificateType);

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/list", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {
			JSONObject errorJson = (JSONObject) responseParser.parse(responseJson.toJSONString());
			if (errorJson.get("error_description") != null) {
				String errorDesc = (String) errorJson.get("error_description");
				// no certificate issued yet: treat as having no credentials
				if (errorDesc.contains("Signing credentials not configured. Make sure certificate is issued before signing")) {
					return new String[0];
				} else {
					throw new CscApiException(responseJson.toJSONString());
				}
			} else {
				throw new CscApiException(responseJson.toJSONString());
			}
		}

		JSONArray credendialIdsArr = (JSONArray) responseJson.get("credentialIDs");

		// toArray fills the presized array in response order, e.g. ["c1","c2"] gives length 2. A
		// non-string element makes it throw ArrayStoreException.
		String[] credentialIds = new String[credendialIdsArr.size()];
		credendialIdsArr.toArray(credentialIds);

		return credentialIds;
	}

	/**
	 * Asks for the full certificate chain and decodes each Base64 entry into an X509Certificate,
	 * keeping the order the server sent.
	 */
	public CredentialInfo getCredentialInfo(final String credentialId) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("certificates", "chain");

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {
			String errorDesc = (String) responseJson.get("error_description");
			throw new CscApiException(errorDesc);
		}

		JSONObject cert = (JSONObject) responseJson.get("cert");
		JSONArray certArr = (JSONArray) cert.get("certificates");

		List<X509Certificate> certsList = new ArrayList<X509Certificate>();
		for (Object object : certArr) {

			String certificateBase64 = (String) object;
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// The basic decoder rejects line breaks or other non-alphabet characters with
			// IllegalArgumentException, so each entry must be unwrapped Base64.
			byte[] decodedCert = Base64.getDecoder().decode(certificateBase64);
			X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(decodedCert));

			certsList.add(certificate);
		}

		// key.algo lists the signature algorithm OIDs of the credential's key; the first is used.
		JSONObject key = (JSONObject) responseJson.get("key");
		JSONArray algoArr = (JSONArray) key.get("algo");

		// An empty algo array throws IndexOutOfBoundsException here rather than returning a
		// credential with no algorithm.
		return new CredentialInfo(certsList, (String) algoArr.get(0));
	}

	/**
	 * Asks the server to authorize numOfSignatures signatures over the given hashes. It returns
	 * the SAD string, which signHash needs for the same credential and hashes; the result is null
	 * if the reply has no SAD field.
	 */
	public String getCredentialsAuthorize(final String credentialId, int numOfSignatures, final String[] hashes, String otp) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONArray hashesArr = new JSONArray();
		for (String hash : hashes) {
			hashesArr.add(hash);
		}

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("numSignatures", numOfSignatures);
		body.put("hash", hashesArr);
		// With a null otp the OTP key is left out of the body altogether, not sent as JSON null.
		if (otp != null) {
			body.put("OTP", otp);
		}

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/authorize", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {
			String errorDesc = (String) responseJson.get("error_description");
			throw new CscApiException(errorDesc);
		}

		String sad = (String) responseJson.get("SAD");

		return sad;

	}

	/**
	 * Sends the SAD from getCredentialsAuthorize together with the hashes and algorithm, for
	 * example the OID read by getCredentialInfo. It returns the signature strings in the order the
	 * server lists them.
	 */
	public String[] signHash(final String credentialId, final String sad, final String[] hashes, final String sigAlgo) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONArray hashesArr = new JSONArray();
		for (String hash : hashes) {
			hashesArr.add(hash);
		}

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("SAD", sad);
		body.put("hash", hashesArr);
		body.put("signAlgo", sigAlgo);

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/signatures/signHash", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {
			String errorDesc = (String) responseJson.get("error_description");
			throw new CscApiException(errorDesc);
		}

		JSONArray signaturesArr = (JSONArray) responseJson.get("signatures");

		String[] signatures = new String[signaturesArr.size()];
		signaturesArr.toArray(signatures);

		return signatures;
	}

	/**
	 * Requests the credential's auth info and returns true only when authMode is "explicit" and
	 * OTP.type is "online". An "implicit" mode returns false without reading the OTP object. Any
	 * other mode reads it, so a reply without an OTP object throws NullPointerException.
	 */
	public boolean isOtpTypeOnline(String credentialId) throws Exception {

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);
		body.put("authInfo", true);

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/info", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		JSONParser responseParser = new JSONParser();
		JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));

		if (client.getHttpStatus() != 200) {
			throw new CscApiException(responseJson.toJSONString());
		}

		String authMode = (String) responseJson.get("authMode");
		if (authMode.equals("implicit")) {
			return false;
		} else {
			JSONObject otp = (JSONObject) responseJson.get("OTP");
			String otpType = (String) otp.get("type");
			if (authMode.equals("explicit") && otpType.equals("online")) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Asks the server to deliver an OTP for the credential. Success is only a 204 reply, whose
	 * body is never read.
	 */
	public void sendOtp(String credentialId) throws Exception {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("content-type", "application/json");
		reqHeaders.put("Authorization", "Bearer " + accessToken);

		JSONObject body = new JSONObject();
		body.put("credentialID", credentialId);

		HTTPClient client = new HTTPClient(CscEndpoint + "/csc/v0/credentials/sendOTP", reqHeaders);
		client.sendPOSTRequest(body.toJSONString().getBytes());

		// Any other status, even 200, counts as failure, and the error body must then be JSON.
		if (client.getHttpStatus() != 204) {
			JSONParser responseParser = new JSONParser();
			JSONObject responseJson = (JSONObject) responseParser.parse(new String(client.getBody()));
			throw new CscApiException(responseJson.toJSONString());
		}

	}

}
