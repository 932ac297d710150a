package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.launcher.Runs.Result;

/** The command-line jobs, run with the start script. */
class CommandLineTest {
	static final String CODE = "0123456789ABCDEF0123456789abcdef";

	@Test
	void help () throws Exception {
		Result result = Runs.start(Runs.home(), "", "--help");
		assertTrue(result.out().contains("Usage:") && result.out().contains("Examples:"), result.out());
		assertEquals(0, result.code());
	}

	@Test
	void invalidCommandLines () throws Exception {
		Path home = Runs.home();
		Result result = Runs.start(home, "", "--bogus");
		assertTrue(result.out().contains("Usage:") && result.out().contains("ERROR: Unrecognized command line parameter: --bogus"));
		assertEquals(1, result.code());
		result = Runs.start(home, "", "-a");
		assertTrue(result.out().contains("ERROR: Missing value for command line parameter: -a"));
		assertEquals(1, result.code());
		result = Runs.start(home, "", "-x", "nohost");
		assertTrue(result.out().contains("ERROR: Invalid proxy (\"host:port\" required): nohost"));
		assertEquals(1, result.code());
		result = Runs.start(home, "", "-i", "pom.xml", "-o", "out", "-p", "name");
		assertTrue(result.out().contains("ERROR: Input path for packing must be directory:\n" + Path.of("pom.xml").toAbsolutePath()));
		assertEquals(1, result.code());
		result = Runs.start(home, "\n", "-i", "src", "-e", "pom.xml"); // A folder export is a batch run, which asks for the code.
		assertTrue(result.out().contains("Enter activation code: ") && !result.out().contains("ERROR"), result.out());
		result = Runs.start(home, "", "-i", "a\"b");
		assertTrue(result.out().contains("WARNING: A folder path ending with backslash can unintentionally escape"));
		assertFalse(result.out().contains("Usage:"));
		assertEquals(1, result.code());
		result = Runs.start(home, "", "--ignore-unknown-args", "--bogus", "-v");
		assertTrue(result.out().contains("WARNING: Unrecognized command line parameter: --bogus"));
		assertTrue(result.out().contains("Spine <needs update>"));
		assertEquals(0, result.code());
	}

	@Test
	void resourceSelfCheck () throws Exception {
		assertEquals(0, Runs.start(Runs.home(), "", "--check").code());
	}

	@Test
	void versionWithNothingInstalled () throws Exception {
		Result result = Runs.start(Runs.home(), "", "-v");
		assertTrue(result.out().matches("(?s).*Spine Launcher 3.8.75\n.*\nLinux .*\nSpine <needs update>\n.*"), result.out());
		assertEquals(0, result.code());
	}

	@Test
	void installedCodeIsUsed () throws Exception {
		Path home = Runs.home();
		Result result = Runs.start(home, "", "--install", CODE);
		assertTrue(result.out().contains("Activation code installed."));
		assertEquals(0, result.code());
		result = Runs.start(home, "", "-i", "pom.xml");
		assertFalse(result.out().contains("Enter activation code:"), result.out());
		assertEquals(1, result.code());
		result = Runs.drive(home, List.of("wait=Please reinstall Spine."));
		assertTrue(result.out().contains("| field false " + CODE.toLowerCase() + " |"));
	}

	@Test
	void logout () throws Exception {
		Path home = Runs.home();
		Runs.start(home, "", "--install", CODE);
		Runs.install(home, "4.0.1", Runs.EDITOR);
		Files.writeString(Runs.data(home, "version.txt"), "4.0.1");
		Result result = Runs.start(home, "", "-l");
		assertTrue(result.out().contains("Logout complete."));
		assertEquals(0, result.code());
		assertFalse(Files.readString(Runs.data(home, ".data")).contains("info="));
		assertFalse(Files.exists(Runs.data(home, "version.txt")));
		assertFalse(Files.exists(Runs.data(home, "updates/4.0.1")));
	}

	@Test
	void proxy () throws Exception {
		Result result = Runs.start(Runs.home(), "\n", "-x", "127.0.0.1:8123", "-i", "pom.xml");
		assertTrue(result.out().contains("Proxy: 127.0.0.1:8123"));
	}

	@Test
	void batchRunAsksForCode () throws Exception {
		Result result = Runs.start(Runs.home(), "\n", "-i", "pom.xml");
		assertTrue(result.out().contains("Enter activation code: "));
		assertFalse(result.out().contains("integrity check failed"));
		assertEquals(1, result.code());
		result = Runs.start(Runs.home(), CODE + "\n", "-i", "pom.xml");
		assertTrue(result.out().contains("ERROR: Spine launcher integrity check failed. Please reinstall Spine."));
		assertFalse(result.out().contains("SHOWN"));
		assertEquals(1, result.code());
	}
}
