/*
 * Sends HTTP GET and POST requests through one static Apache client shared by all callers, and
 * retries once on failure. When execute throws, the shared client is closed and replaced with a
 * new default client, and the same request is sent again. If that attempt also fails, the error is
 * logged and null is returned.
 */
package com.calranex.product.monitor.ep.notify;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class HttpClient {
	public static Logger	log			= Logger.getLogger(HttpClient.class);
	/**
	 * Both excute methods replace this instance in place after a failed call, so later callers use
	 * the new client.
	 */
	static CloseableHttpClient	httpclient	= HttpClients.createDefault();
	public static CloseableHttpResponse excute(HttpGet http) {
		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(http);
		} catch (Exception e) {
			log.error("An error occured when call the HTTP by Get method,try to reconnect", e);
			try{
				httpclient.close();
				httpclient = HttpClients.createDefault();
				response = httpclient.execute(http);
			}catch (Exception e1){
				log.error("An error occured when call the HTTP by Get method", e1);
			}

		}
		// Null when both attempts threw, so callers must check it before reading the response.
		return response;
	}
	
	public static CloseableHttpResponse excute(HttpPost http) {
		CloseableHttpResponse response = null;
		try {
			response = httpclient.execute(http);
		} catch (Exception e) {

			log.error("An error occured when call the HTTP by Post method,try to reconnect", e);
			try{
				httpclient.close();
				httpclient = HttpClients.createDefault();
				response = httpclient.execute(http);
			}catch (Exception e1){
				log.error("An error occured when call the HTTP by Post method", e1);
			}
		}
		return response;
	}
}
