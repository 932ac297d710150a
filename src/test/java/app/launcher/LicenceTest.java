package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.launcher.Runs.Result;
import standin.StandInServer;

/** Activation code entry and the licence check, behind the integrity check. */
class LicenceTest {
	/**
	 * INTEGRITY is the first step of every drive here and in EditorTest.
	 */
	static final String CODE = CommandLineTest.CODE, INTEGRITY = "wait=Please reinstall Spine.";
	ServerSocket server;
	String proxy;

	@BeforeEach
	void startServer () throws Exception {
		// Port 0 lets the system choose. With a null file every request gets "00", and a cut of -1
		// sends each body whole.
		server = StandInServer.start(0, null, -1);
		proxy = "127.0.0.1:" + server.getLocalPort();
	}

	@AfterEach
	void stopServer () throws Exception {
		server.close();
	}

	@Test
	void codeEntry () throws Exception {
		// Typing goes in three steps: the code without its first character, then "xy", then "x".
		// The test expects OK to stay disabled after the first step, the "xy" never to appear
		// after the partial code, and OK to become enabled after "x".
		Result result = Runs.drive(Runs.home(), List.of(INTEGRITY, "submit", "wait=Please enter your activation code:",
			"type=" + CODE.substring(1), "type=xy", "type=x", "click=OK", "wait=invalid"), "-x", proxy);
		assertTrue(result.out().contains("| Please enter your activation code: | field true  | ok false"), result.out());
		assertTrue(result.out().contains("| field true " + CODE.substring(1) + " | ok false"));
		assertFalse(result.out().contains(CODE.substring(1) + "xy"));
		assertTrue(result.out().contains("| field true " + CODE.substring(1) + "x | ok true"));
		// After OK the window is expected to go back to "Initializing..." with the field disabled,
		// and the run to exit with 0.
		assertTrue(result.out().contains("| Initializing... | field false"));
		assertEquals(0, result.code());
	}

	@Test
	void refusalShowsRetryThatAsksAgain () throws Exception {
		Path home = Runs.home();
		// The start script runs first with --install, so the later window is expected to show the
		// code, lower-cased, without typing.
		Runs.start(home, "", "--install", CODE);
		Result result = Runs.drive(home, List.of(INTEGRITY, "submit", "wait=invalid", "click=Retry", "wait=Connecting to",
			"wait=invalid"), "-x", proxy);
		String refused = "| Sorry, your activation code was invalid. | Please check your activation code and try again, |  | field true "
			+ CODE.toLowerCase() + " | ok false | retry true";
		assertTrue(result.out().contains(refused), result.out());
		assertTrue(result.out().contains("| Connecting to: harborpoint.example:443 | field false"));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts every match,
		// even one at the end. For example, "aXbX" split on "X" gives three pieces, which means
		// two matches. Two matches here means Retry really sent a second check.
		assertEquals(2, result.out().split("ERROR: Invalid activation code.", -1).length - 1);
		// A refused code must leave no info= line in .data.
		assertFalse(Files.readString(Runs.data(home, ".data")).contains("info="));
	}

	@Test
	void unreachableServer () throws Exception {
		// The port is bound and then closed at once, so nothing listens there when the launcher
		// connects through it.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		Result result = Runs.drive(Runs.home(), List.of(INTEGRITY, "type=" + CODE, "submit", "wait=could not be contacted"), "-x",
			"127.0.0.1:" + closed.getLocalPort());
		assertTrue(result.out().contains("| Sorry, the server could not be contacted. | Please check your internet connection and any | "
			+ "firewall settings that may be blocking Spine. | field false " + CODE + " | ok false | retry true"), result.out());
	}

	@Test
	void batchRunExitsOnRefusal () throws Exception {
		// The sleep step would outlast the exit, so an exit code of 1 shows that the batch run
		// ended on the refusal by itself.
		Result result = Runs.drive(Runs.home(), List.of(INTEGRITY, "type=" + CODE, "batch", "submit", "sleep=20000"), "-x", proxy);
		assertTrue(result.out().contains("ERROR: Invalid activation code."), result.out());
		assertEquals(1, result.code());
	}

	@Test
	void cancel () throws Exception {
		// This list is synchronized because the accept thread adds to it while the test thread
		// reads its size.
		List<Socket> held = Collections.synchronizedList(new ArrayList<>());
		// This server accepts connections but never reads from them or answers, so every request
		// through it waits.
		ServerSocket stalled = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// The loop ends only when stalled.close() makes accept throw, and that exception is
		// dropped.
		Thread accept = new Thread( () -> {
			try {
				while (true)
					held.add(stalled.accept());
			} catch (Exception ignored) {
			}
		});
		accept.start();
		Path home = Runs.home();
		Runs.start(home, "", "--install", CODE);
		Runs.install(home, "4.0.1", Runs.EDITOR);
		Files.writeString(Runs.data(home, "version.txt"), "4.0.1");
		// The first check can't be cancelled; a second one, made while it waits, can.
		Result result = Runs.drive(home, List.of(INTEGRITY, "submit", "submit", "wait=Loading: Spine 4.0.1...", "click=Cancel",
			"wait=Connecting to: harborpoint.example:443", "sleep=1000"), "-x", "127.0.0.1:" + stalled.getLocalPort());
		// While "Loading: Spine 4.0.1..." shows, Cancel is expected to be enabled and OK and Retry
		// disabled.
		assertTrue(result.out().contains("| Loading: Spine 4.0.1... | field false " + CODE.toLowerCase() + " | ok false | retry false | cancel true"),
			result.out());
		// After the click, the next "Connecting to" screen is expected to show with Cancel
		// disabled.
		assertTrue(result.out().contains("| Connecting to: harborpoint.example:443 | field false " + CODE.toLowerCase()
			+ " | ok false | retry false | cancel false"));
		// The cancel is expected to delete the installed update.
		assertFalse(Files.exists(Runs.data(home, "updates/4.0.1")));
		// Three connections are expected to have reached the stalled proxy during the first run.
		assertEquals(3, held.size());

		// The update is installed again because the first run deleted it; this also appends a
		// second cls= line to .data.
		Runs.install(home, "4.0.1", Runs.EDITOR);
		// The second run uses the same stalled proxy, so the download of 4.0.2 never gets data.
		// Cancel is then expected to show "Update cancelled." and to let the run print DONE.
		result = Runs.drive(home, List.of(INTEGRITY, "download=4.0.2,http://updateserver.example/update",
			"wait=Updating to: Spine 4.0.2", "click=Cancel", "wait=Update cancelled."), "-x", "127.0.0.1:" + stalled.getLocalPort());
		assertTrue(result.out().contains("DONE"), result.out());
		// Closing the server ends the accept thread's loop.
		stalled.close();
	}
}
