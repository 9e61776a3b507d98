package ru.valvatro.namp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the outside web sites the app calls over http: the vendor's tool downloads, its
 * serial check and the what's-my-IP page. It is one small server on this machine, reached through
 * the JVM's standard http proxy settings, which start() points at it.
 */
public final class Web {
	private static HttpServer server;

	public static void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", Web::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static void answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if ("myip.by".equals(host)) {
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			body = ("<html><body>Your IP: <a href=\"/whois?ip=" + ip + "\">whois " + ip + "</a></body></html>").getBytes("UTF-8");
		} else if ("vendor.example".equals(host) && path.endsWith(".zip")
				&& new File("stubs/web/" + path.substring(1, path.length() - 4)).isDirectory()) {
			body = zip(new File("stubs/web/" + path.substring(1, path.length() - 4)));
		} else {
			// the serial check is always refused, and there is nothing else
			status = "vendor.example".equals(host) ? 403 : 404;
			body = "Refused".getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File file : folder.listFiles()) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
