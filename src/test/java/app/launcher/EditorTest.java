package app.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import app.launcher.Runs.Result;

/** Starting the editor from an installed update, as the licence answer or the offline grace would, behind the licence check. */
class EditorTest {
	/**
	 * The editor class as a zip entry name; jar() also reads it as a path under
	 * target/editor-classes.
	 */
	static final String EDITOR_CLASS = "com/esotericsoftware/spine/editor/Editor.class";

	/** A jar of the editor stand-in's files. */
	static Path jar (String... entries) throws Exception {
		// The jar is made in the system temporary folder, not in the home, so each call gives a
		// new file.
		Path jar = Files.createTempFile("update", ".jar");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				// Each name serves both as the entry name and as a file under
				// target/editor-classes, so that file must exist after the build, or readAllBytes
				// throws and the test fails.
				zip.write(Files.readAllBytes(Path.of("target/editor-classes", entry)));
			}
		}
		return jar;
	}

	@Test
	void startsEditor () throws Exception {
		Path home = Runs.home();
		Runs.install(home, "4.0.1", Runs.EDITOR);
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY, "load=4.0.1", "wait=window false"), "--hide-email", "-t");
		// The loading line is expected twice: first with an empty progress, and again below at
		// 100%.
		assertTrue(result.out().contains("SHOWN: Licensed to: | Stand-in Licensee | null | Loading: Spine 4.0.1...  |"), result.out());
		assertTrue(result.out().contains("SHOWN: Licensed to: | Stand-in Licensee | null | Loading: Spine 4.0.1... 100%"));
		assertTrue(result.out().contains("Editor started with 2 arguments: --hide-email -t\n"));
	}

	@Test
	void emptiedUpdateFile () throws Exception {
		Path home = Runs.home();
		Runs.install(home, "4.0.1", Runs.EDITOR);
		// The empty step comes before the load step, and the run is expected to print the error,
		// show the dialog and exit with 1.
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY, "empty=4.0.1", "load=4.0.1"));
		assertTrue(result.out().contains("ERROR: The update file is empty. Was it modified by another process?"), result.out());
		assertTrue(result.out().contains("DIALOG: Invalid update file: The update file is empty."));
		assertEquals(1, result.code());
	}

	@Test
	void changedUpdateFile () throws Exception {
		Path home = Runs.home();
		Runs.install(home, "4.0.1", Runs.EDITOR);
		// The load step carries a second value after the comma, and the test expects the
		// "modified" dialog, the update file deleted and an exit code of 1.
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY, "load=4.0.1,99"));
		assertTrue(result.out().contains("DIALOG: Invalid update file: The update file was modified by another process."), result.out());
		assertFalse(Files.exists(Runs.data(home, "updates/4.0.1")));
		assertEquals(1, result.code());
	}

	@Test
	void updateWithoutEditorIsCleared () throws Exception {
		Path home = Runs.home();
		// The update holds only lll.class and no editor class.
		Runs.install(home, "4.0.1", jar("lll.class"));
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY, "load=4.0.1"));
		assertFalse(Files.exists(Runs.data(home, "updates/4.0.1")));
		// install appended "cls=4.0.1" to .data, so the test expects no cls= line to be left at
		// all.
		assertFalse(Files.readString(Runs.data(home, ".data")).contains("cls="));
		assertTrue(result.out().contains("DIALOG: Invalid update file: The update file was deleted by another process."), result.out());
		assertEquals(1, result.code());
	}

	@Test
	void trialLoadsWithoutLicence () throws Exception {
		Path home = Runs.home();
		// Here the jar holds only the editor class, and "--trial" is expected to show "Trial" with
		// no licensee (null) and to reach the editor as its only argument.
		Runs.install(home, "4.0.1", jar(EDITOR_CLASS));
		Result result = Runs.drive(home, List.of(LicenceTest.INTEGRITY, "load=4.0.1", "wait=window false"), "--trial");
		assertTrue(result.out().contains("SHOWN: null | null | null | Loading: Spine 4.0.1 Trial... 100%"), result.out());
		assertTrue(result.out().contains("Editor started with 1 arguments: --trial"));
	}
}
