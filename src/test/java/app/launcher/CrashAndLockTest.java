package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.launcher.Runs.Result;
import standin.StandInServer;

/** Crash handling, the integrity checksum and handing a project to a running instance. */
class CrashAndLockTest {
	@Test
	void batchCrashExits () throws Exception {
		Path home = Runs.home();
		Result result = Runs.start(home, "", "-i", "pom.xml"); // No input: reading the code throws.
		assertTrue(result.out().contains("ERROR: An unexpected error has occurred:\njava.util.NoSuchElementException"), result.out());
		assertTrue(Files.readString(Runs.data(home, "spine.log")).contains("java.util.NoSuchElementException"));
		assertEquals(1, result.code());
	}

	@Test
	void windowCrashShowsDialogThenReportsAndEnds () throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		Result result;
		try (ServerSocket server = StandInServer.start(0, null, -1)) {
			System.setOut(new PrintStream(received, true));
			result = Runs.drive(Runs.home(), List.of(LicenceTest.INTEGRITY, "throw", "sleep=60000"), "-x",
				"127.0.0.1:" + server.getLocalPort());
		} finally {
			System.setOut(out);
		}
		assertTrue(result.out().contains("ERROR: An unexpected error has occurred:\njava.lang.IllegalStateException: Thrown by the test."),
			result.out());
		assertTrue(result.out().contains("DIALOG: Error: An unexpected error has occurred."));
		assertFalse(result.out().contains("DONE"));
		assertEquals(1, result.code());
		assertTrue(received.toString().contains("m=java.lang.IllegalStateException: Thrown by the test.\n\tat "), received.toString());
	}

	@Test
	void checksumVector () {
		Crc64Checksum checksum = new Crc64Checksum();
		checksum.update("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9);
		assertEquals(0x6C40DF5F0B497347L, checksum.getValue());
	}

	@Test
	void projectGoesToRunningInstance () throws Exception {
		Path home = Runs.home(), project = Files.createTempFile("project", ".spine");
		Files.createDirectories(Runs.data(home, ""));
		try (FileChannel channel = FileChannel.open(Runs.data(home, "launcher.lock"), StandardOpenOption.CREATE,
			StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			Result result = Runs.start(home, "", project.toString());
			assertEquals(0, result.code());
			assertFalse(result.out().contains("Linux"), result.out());
		}
		assertEquals(project.toRealPath().toString(), Files.readString(Runs.data(home, "launcher.project")));
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY), project.toString());
		assertTrue(result.out().contains("DONE"), result.out());
	}
}
