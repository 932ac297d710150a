// Stand-in for the licence server and the update server, on the JDK's built-in HTTP server, bound to loopback.
// The launcher reaches it through its own proxy option: -x 127.0.0.1:PORT.
// Licence checks (a form with an activation code, c=) are all refused: "00", which the launcher reads as an invalid code.
// Downloads get the served file: its length as 8 hex digits, then its bytes; a resumed download (d=N) gets the bytes
// from N with no length. CUT, when given, drops the connection of the first download after that many bytes.
// Usage: java stubs/server/standin/StandInServer.java PORT [FILE [CUT]]
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public static HttpServer start (int port, String file, int cut) throws IOException {
		AtomicInteger cutLeft = new AtomicInteger(cut);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				int equals = pair.indexOf('=');
				if (equals != -1) form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form.keySet());
			if (form.containsKey("c") || file == null)
				send(exchange, "00".getBytes("UTF-8"), -1);
			else {
				byte[] bytes = Files.readAllBytes(Paths.get(file));
				int from = form.containsKey("d") ? Integer.parseInt(form.get("d")) : 0;
				byte[] header = from == 0 ? String.format("%08x", bytes.length).getBytes("UTF-8") : new byte[0];
				byte[] body = new byte[header.length + bytes.length - from];
				System.arraycopy(header, 0, body, 0, header.length);
				System.arraycopy(bytes, from, body, header.length, bytes.length - from);
				send(exchange, body, cutLeft.getAndSet(-1));
			}
		});
		server.start();
		return server;
	}

	private static void send (HttpExchange exchange, byte[] body, int cut) throws IOException {
		exchange.sendResponseHeaders(200, cut >= 0 ? 0 : body.length);
		OutputStream output = exchange.getResponseBody();
		if (cut < 0) {
			output.write(body);
			output.close();
			return;
		}
		output.write(body, 0, Math.min(cut, body.length));
		output.flush();
		throw new IOException("Connection dropped after " + cut + " bytes.");
	}

	public static void main (String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? Integer.parseInt(args[2]) : -1);
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}
}
