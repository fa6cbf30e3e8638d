/*
 * Stand-in for the app's webservice (stubs/, see README), run with
 *   java stubs/server/webservice/Webservice.java stubs/server/data [port, 8089 by default]
 * It serves a data folder on localhost:
 *   GET /app/{id}/lastmod       {"date":"yyyy-MM-dd'T'HH:mm:ss+00:00"}, when {id}.json last changed (UTC)
 *   GET /app/{id}/android       the app's configuration, the file {id}.json
 *   GET /app/{id}/device?token= records the push token in {id}.tokens, one a line
 *   GET /{name}                 the file of that name, as application/octet-stream
 * and answers 404 for what it does not have.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Webservice {

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		start(new File(args[0]), port);
		System.out.println("Webservice on http://localhost:" + port + "/ serving " + args[0]);
	}

	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, dir));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File dir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		byte[] body = null;
		if (parts.length == 4 && parts[1].equals("app")) {
			File config = new File(dir, parts[2] + ".json");
			if (config.isFile() && parts[3].equals("lastmod")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				body = ("{\"date\":\"" + sdf.format(new Date(config.lastModified())) + "\"}").getBytes();
			} else if (config.isFile() && parts[3].equals("android")) {
				body = Files.readAllBytes(config.toPath());
			} else if (config.isFile() && parts[3].equals("device")) {
				String query = exchange.getRequestURI().getQuery();
				for (String param : query == null ? new String[0] : query.split("&")) {
					if (param.startsWith("token=")) {
						File tokens = new File(dir, parts[2] + ".tokens");
						String line = param.substring(6) + "\n";
						if (!tokens.isFile() || !Files.readString(tokens.toPath()).contains(line))
							Files.writeString(tokens.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
						body = new byte[0];
					}
				}
			}
		} else {
			File file = new File(dir, path.substring(1));
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}
}
