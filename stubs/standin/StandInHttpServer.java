/*
 * Stand-in for the outside HTTP services the settings point at: the SMS gateway (sms.noah.url), WeChat
 * (weChat.url), the custom channels (custom1.url, custom2.url), the ticket system (ticket.http.url), the
 * ECC duty roster (monitor.ecc.user.url), the scene service (integration.scene.root) and associate-event
 * creation (associate.url). It is not those services: it records every request it gets and answers in the
 * shape the callers parse; roster and scenes come from the data file stubs/standin-data.json.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInHttpServer {
	/** Every request received: path and body. */
	public static final List<String[]> REQUESTS = new CopyOnWriteArrayList<>();
	private static final AtomicLong TICKETS = new AtomicLong();

	private final JSONObject data;

	private StandInHttpServer(JSONObject data) {
		this.data = data;
	}

	public static HttpServer start(int port, File dataFile) throws Exception {
		StandInHttpServer handler = new StandInHttpServer(
				JSONObject.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		REQUESTS.add(new String[] { path, body });
		JSONObject answer = new JSONObject();
		if (path.startsWith("/ticket")) {
			JSONObject ticket = new JSONObject();
			ticket.put("ticket_number", "T" + System.currentTimeMillis() + "-" + TICKETS.incrementAndGet());
			ticket.put("success", true);
			answer.put("data", ticket);
		} else if (path.startsWith("/ecc")) {
			answer.put("code", 200);
			answer.put("data", data.getJSONArray("eccDuty"));
		} else if (path.endsWith("/querySceneInfoListByEvent")) {
			answer.put("data", data.getJSONArray("scenes"));
		} else if (path.endsWith("/queryCisInDiagram")) {
			Set<Long> cis = new TreeSet<>();
			JSONObject diagramCis = data.getJSONObject("diagramCis");
			JSONArray ids = JSONObject.parseObject(body).getJSONArray("diagramIds");
			for (int i = 0; ids != null && i < ids.size(); i++) {
				JSONArray ciIds = diagramCis.getJSONArray(ids.getString(i));
				if (ciIds != null) {
					cis.addAll(ciIds.toJavaList(Long.class));
				}
			}
			answer.put("data", cis);
		} else {
			answer.put("code", 0);
		}
		byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
