/*
 * A one-shot HTTP helper over Apache HttpClient: the constructor fixes the URL and request
 * headers, and each send method runs one request on a freshly created client. The response status,
 * headers, content type and body are stored in fields that the getters read afterwards. Call a
 * send method first, since before that the getters return null or 0. Timeouts differ by method:
 * GET waits 20 minutes, DELETE 20 seconds, and POST sets none.
 */
package com.selladex.doc.signing.watch.folder.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HTTPClient {

  private String url;
  private Map<String, String> reqHeaders;
  private byte[] body;
  private String contentType;
  private int status;
  private Map<String, String> responseHeaders;

  public HTTPClient(final String url, final Map<String, String> reqHeaders) {
    this.url = url;
    this.reqHeaders = reqHeaders;
  }

  public void sendGETRequest() throws Exception {

    HttpGet request = new HttpGet(url);
    // 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes, for the pool, connect and socket waits.
    RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(20 * 60 * 1000).setConnectTimeout(20 * 60 * 1000).setSocketTimeout(20 * 60 * 1000).build();
    request.setConfig(requestConfig); 

    for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
      request.addHeader(entry.getKey(), entry.getValue());
    }

    try (CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = httpClient.execute(request)) {

      // A new map per request keeps headers from an earlier call from carrying over. A header name
      // that repeats keeps only its last value.
      responseHeaders = new HashMap<>();
      for (Header resHeader : response.getAllHeaders()) {
        responseHeaders.put(resHeader.getName(), resHeader.getValue());
      }

      status = response.getStatusLine().getStatusCode();

      HttpEntity entity = response.getEntity();
      // Without an entity, body and contentType keep the values of any earlier request on this
      // object.
      if (entity != null) {

        contentType = entity.getContentType().getValue();
        body = IOUtils.toByteArray(entity.getContent());

      }
    }
  }

  public void sendPOSTRequest(final byte[] requestBody) throws Exception {

	  HttpPost request = new HttpPost(url);
	  // -1 leaves the timeouts undefined (system defaults)
	  RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(-1).setConnectTimeout(-1).setSocketTimeout(-1).build();
	  request.setConfig(requestConfig);

	  for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
	      request.addHeader(entry.getKey(), entry.getValue());
	  }

	  // ByteArrayEntity is built here without a content type, so the Content-Type sent comes only
	  // from reqHeaders.
	  request.setEntity(new ByteArrayEntity(requestBody));

	  // Try-with-resources closes the response and then the client, so the body must be copied
	  // inside this block.
	  try (CloseableHttpClient httpClient = HttpClients.createDefault();
	      CloseableHttpResponse response = httpClient.execute(request)) {

	      responseHeaders = new HashMap<>();
	      for (Header resHeader : response.getAllHeaders()) {
	          responseHeaders.put(resHeader.getName(), resHeader.getValue());
	      }

	      status = response.getStatusLine().getStatusCode();

	      HttpEntity entity = response.getEntity();
	      if (entity != null) {

	          contentType = entity.getContentType().getValue();
	          body = IOUtils.toByteArray(entity.getContent());

	      }
	  }
	}

  public void sendDELETERequest() throws Exception {

    HttpDelete request = new HttpDelete(url);
    // 20000 ms is 20 seconds for each of the three timeouts.
    RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(20000).setConnectTimeout(20000).setSocketTimeout(20000).build();
    request.setConfig(requestConfig);

    for (Map.Entry<String, String> entry : reqHeaders.entrySet()) {
      request.addHeader(entry.getKey(), entry.getValue());
    }

    try (CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = httpClient.execute(request)) {

      responseHeaders = new HashMap<>();
      for (Header resHeader : response.getAllHeaders()) {
        responseHeaders.put(resHeader.getName(), resHeader.getValue());
      }

      status = response.getStatusLine().getStatusCode();

      HttpEntity entity = response.getEntity();
      if (entity != null) {

        contentType = entity.getContentType().getValue();
        body = IOUtils.toByteArray(entity.getContent());

      }
    }
  }


  /**
   * Returns the stored array itself, which is null until a response with an entity has arrived.
   */
  public byte[] getBody() {
    return body;
  }

  public int getHttpStatus() {
    return status;
  }

  public String getContentType() {
    return contentType;
  }

  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }


}
