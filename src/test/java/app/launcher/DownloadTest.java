package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.launcher.Runs.Result;
import standin.StandInServer;

/** Downloading an update, as a positive licence answer would start it, behind the licence check. */
class DownloadTest {
	static Result download (Path home, String proxy, String... steps) throws Exception {
		List<String> all = new java.util.ArrayList<>(List.of(LicenceTest.INTEGRITY, "download=4.0.2,http://updateserver.example/update"));
		all.addAll(List.of(steps));
		return Runs.drive(home, all, "-x", proxy);
	}

	/** Downloads the editor stand-in from the server stand-in, which drops the first download after cut bytes. */
	static Result downloadFromStandIn (Path home, int cut, String... steps) throws Exception {
		try (ServerSocket server = StandInServer.start(0, Runs.EDITOR.toString(), cut)) {
			return download(home, "127.0.0.1:" + server.getLocalPort(), steps);
		}
	}

	@Test
	void downloadInstallsAndLoads () throws Exception {
		Path home = Runs.home();
		Files.createDirectories(Runs.data(home, ""));
		Files.writeString(Runs.data(home, ".data"), "lib=true\n"); // Library mode, as a licence answer sets it.
		Result result = downloadFromStandIn(home, -1, "wait=window false");
		assertTrue(result.out().contains("| Downloading: Spine 4.0.2 |"), result.out());
		assertTrue(result.out().contains("Update complete.\n"));
		assertArrayEquals(Files.readAllBytes(Runs.EDITOR), Files.readAllBytes(Runs.data(home, "updates/4.0.2")));
		assertTrue(Files.readString(Runs.data(home, ".data")).contains("cls=4.0.2"));
		assertFalse(Files.getPosixFilePermissions(Runs.data(home, "updates/4.0.2")).contains(PosixFilePermission.OTHERS_WRITE));
		assertTrue(result.out().contains("Editor started with 2 arguments: -x 127.0.0.1:"));
	}

	@Test
	void interruptedDownloadResumes () throws Exception {
		Path home = Runs.home();
		Result result = downloadFromStandIn(home, 500, "wait=Attempting to resume...",
			"wait=window false");
		assertTrue(result.out().contains("| Sorry, the download has been interrupted. | Attempting to resume... |"), result.out());
		assertTrue(result.out().contains("Update complete.\n"));
		assertArrayEquals(Files.readAllBytes(Runs.EDITOR), Files.readAllBytes(Runs.data(home, "updates/4.0.2")));
	}

	@Test
	void invalidAnswerFails () throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "Not an update.".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Path home = Runs.home();
		Result result = download(home, "127.0.0.1:" + server.getAddress().getPort(), "wait=invalid response");
		server.stop(0);
		assertTrue(result.out().contains("| Sorry, the update has failed because the | server has returned an invalid response. | "
			+ "Please see spine.log for more information. | field false"), result.out());
		assertTrue(result.out().contains("Error downloading update, invalid response: Not an update."));
		assertFalse(Files.exists(Runs.data(home, "updates/4.0.2")));
	}
}
