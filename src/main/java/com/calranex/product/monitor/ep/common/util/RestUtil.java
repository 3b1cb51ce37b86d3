/*
 * Sends one JSON POST and returns the response body, turning any status outside 2xx into an
 * IOException that carries the status and the body text. Each call builds its request with the
 * shared timeouts and opens a new default client. Both the response and the client are closed when
 * the call returns or throws.
 */
package com.calranex.product.monitor.ep.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * REST调用工具 (Apache HttpClient 4.5).
 */
public final class RestUtil {

	private static final Logger logger = Logger.getLogger(RestUtil.class);

	/**
	 * Milliseconds: up to 10 s to connect and 10 s to obtain a pooled connection, then 30 s of
	 * silence on the socket before reading fails.
	 */
	private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(10000)
			.setConnectionRequestTimeout(10000).setSocketTimeout(30000).build();

	private RestUtil() {
	}

	/**
	 * POSTs body as UTF-8 JSON (no body when null) with the given headers (null values skipped)
	 * and returns the response text.
	 *
	 * @throws IOException when the request fails or the answer is not a 2xx status
	 */
	public static String sendPostRequest(String url, String body, Map<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setConfig(REQUEST_CONFIG);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Entries with a null key or value are skipped, and setHeader replaces any earlier
				// header of the same name.
				if (header.getKey() != null && header.getValue() != null) {
					post.setHeader(header.getKey(), header.getValue());
				}
			}
		}
		if (body != null) {
			post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		}
		logger.debug("POST " + url + " : " + body);
		// The client lives only for this call, so no connections are kept between requests.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked so that an error response's text can
			// go into the exception message; a response without an entity gives null.
			String text = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("POST " + url + " answered HTTP " + status + ": " + text);
			}
			return text;
		}
	}
}
