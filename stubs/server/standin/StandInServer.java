// Stand-in for the licence server, the update server and the crash report server, on loopback. The launcher reaches
// it as its proxy, through its own proxy option: -x 127.0.0.1:PORT. On that one port it takes plain proxy requests, and
// a CONNECT for the https hosts (harborpoint.example, reports.example): it answers 200, then the connection speaks TLS
// with the throwaway certificate for those hosts that the runtime stand-in's build makes (target/stand-in.p12) and adds
// to that runtime's trust store. Both kinds are served by the JDK's built-in HTTP(S) server, in the same way:
// Licence checks (a form with an activation code, c=) are all refused: "00", which the launcher reads as an invalid code.
// Crash reports (to reports.example) have each form field printed, decoded, and get 200 with an empty body.
// Downloads get the served file: its length as 8 hex digits, then its bytes; a resumed download (d=N) gets the bytes
// from N with no length. CUT, when given, drops the connection of the first download after that many bytes.
// Usage, from the project's folder after the build: java stubs/server/standin/StandInServer.java PORT [FILE [CUT]]
package standin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer {
	/** Serves on the port until the returned socket is closed. */
	public static ServerSocket start (int port, String file, int cut) throws Exception {
		AtomicInteger cutLeft = new AtomicInteger(cut);
		HttpHandler handler = exchange -> {
			Map<String, String> form = new LinkedHashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				int equals = pair.indexOf('=');
				if (equals != -1) form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			System.out.println(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI() + " " + form.keySet());
			if ("reports.example".equals(host)) {
				form.forEach( (name, value) -> System.out.println(name + "=" + value));
				send(exchange, new byte[0], -1);
			} else if (form.containsKey("c") || file == null)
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
		};
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		HttpsServer tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		char[] password = "stand-in".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("target/stand-in.p12"), password), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		for (HttpServer server : List.of(plain, tls)) {
			server.createContext("/", handler);
			server.start();
		}
		ServerSocket proxy = new ServerSocket(port, 50, loopback);
		new Thread( () -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread( () -> tunnel(client, plain.getAddress().getPort(), tls.getAddress().getPort())).start();
				}
			} catch (IOException closed) {
				plain.stop(0);
				tls.stop(0);
			}
		}).start();
		return proxy;
	}

	/** Hands a CONNECT, once answered, to the HTTPS server, and any other request, whole, to the HTTP server. */
	private static void tunnel (Socket client, int plainPort, int tlsPort) {
		try (client) {
			InputStream input = new BufferedInputStream(client.getInputStream());
			input.mark(8192);
			String head = "";
			while (!head.endsWith("\r\n\r\n")) {
				int b = input.read();
				if (b == -1) return;
				head += (char)b;
			}
			boolean connect = head.startsWith("CONNECT ");
			if (connect)
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
			else
				input.reset();
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? tlsPort : plainPort)) {
				new Thread( () -> copy(input, server)).start();
				copy(server.getInputStream(), client);
			}
		} catch (IOException ignored) {
		}
	}

	private static void copy (InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ignored) {
		}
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

	public static void main (String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? Integer.parseInt(args[2]) : -1);
		System.out.println("Listening on 127.0.0.1:" + args[0]);
	}
}
