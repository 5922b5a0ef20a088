/*
 * Runs one HttpServer per port in PORTS, all sharing one Store and the handler map that the *Api
 * classes fill in the constructor. A POST under /soyo/ is form-decoded and routed by its path,
 * with city 1 on 8080 and 2 otherwise, and its Reply is written as JSON. An unknown path, or a
 * RuntimeException in a handler, becomes Reply.fail(0, ...) still sent with HTTP 200.
 */
package com.galsavel.soyo.backend;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the app's web backend, which can't be had: one store served on localhost 8080
 * (city 1 and the shared "/C/" endpoints) and 8081 (city 2). Every endpoint answers a form POST
 * under /soyo/ with {"statusCode":N,"data":...,"message":"..."}; files under /files/ come from
 * stubs/backend/files. Start it alone with {@link #main(String[])}.
 */
public class Backend {

	public static final int[] PORTS = { 8080, 8081 };
	public static final File HOME = new File(System.getProperty("soyo.backend", "stubs/backend"));

	/** One endpoint. */
	public interface Api {
		Reply handle(Request request);
	}

	public final Store store = new Store(new File(HOME, "seed"));
	private final Map<String, Api> apis = new HashMap<String, Api>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public Backend() {
		MainApi.register(this);
		AccountApi.register(this);
		VideoApi.register(this);
		TrainingApi.register(this);
		RearingApi.register(this);
		ReadingApi.register(this);
		CounselApi.register(this);
		TopicApi.register(this);
		NoticeApi.register(this);
		FavouriteApi.register(this);
	}

	/** Registers an endpoint by the path of its url_* string, "/C/" prefix left out. */
	public void on(String path, Api api) {
		apis.put(path, api);
	}

	public Backend start() throws IOException {
		for (final int port : PORTS) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/soyo/", exchange -> answer(exchange, port == 8080 ? 1 : 2));
			server.createContext("/files/", this::serveFile);
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	private void answer(HttpExchange exchange, int city) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/soyo/".length());
		Map<String, String> params = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		Api api = apis.get(path);
		Reply reply;
		try {
			reply = api == null ? Reply.fail(0, "no such endpoint: " + path)
					: api.handle(new Request(store, city, params));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.fail(0, String.valueOf(e));
		}
		send(exchange, 200, JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(new File(HOME, "files"), exchange.getRequestURI().getPath().substring("/files/".length()));
		if (!file.isFile() || file.getPath().contains("..")) {
			send(exchange, 404, new byte[0], "text/plain");
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		new Backend().start();
		System.out.println("Backend replacement on http://localhost:8080/soyo/ and :8081 (Ctrl-C stops it)");
	}
}
