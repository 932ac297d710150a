/*
 * The launcher starts three ways here: through Drive with an empty home, with an ordinary JDK's
 * java straight on launcher.jar, and through the start script. The tests check the window text,
 * the refusal of the ordinary runtime and the log written to the data folder.
 */
package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.launcher.Runs.Result;

/** Starting the launcher: the window, the runtime check and the log. */
class StartTest {
	@Test
	void windowReachesIntegrityResultAndCloseEnds () throws Exception {
		// The run is expected to end with 0, to print no exception, and never to reach DONE.
		Result result = Runs.drive(Runs.home(), List.of("wait=Please reinstall Spine.", "click=Close"));
		assertTrue(result.out().contains("SHOWN: null | null | null | Initializing..."), result.out());
		assertTrue(result.out().contains("Spine launcher integrity check failed. | Please reinstall Spine. | field false"));
		assertTrue(result.out().contains("window true"));
		assertFalse(result.out().contains("Exception"), "The start printed an exception.");
		assertFalse(result.out().contains("DONE"));
		assertEquals(0, result.code());
	}

	@Test
	void ordinaryRuntimeIsRefused () throws Exception {
		// This is the runtime running the tests, not the one in target/dist.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Result result = Runs.run(Runs.home(), "", List.of(java, "-jar", Runs.DIST + "/launcher.jar"));
		assertTrue(result.out().contains("ERROR: Please use the Java runtime bundled with Spine."), result.out());
		assertEquals(1, result.code());
	}

	@Test
	void outputLandsInLogFile () throws Exception {
		Path home = Runs.home();
		// The start script runs with "-i pom.xml" and empty input, and is expected to exit with 1
		// after writing the version banner and the code prompt to spine.log.
		Result result = Runs.start(home, "", "-i", "pom.xml");
		assertEquals(1, result.code());
		String log = Files.readString(Runs.data(home, "spine.log"));
		assertTrue(log.contains("Spine Launcher 3.8.75"), log);
		assertTrue(log.contains("Enter activation code: "), log);
	}
}
