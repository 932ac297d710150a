/*
 * Each run starts a child process whose JDK_JAVA_OPTIONS sets user.home to a temporary home, so
 * the launcher's data folder, .spine, lands there. The child's output and error streams are merged
 * into one file, which is returned with the exit code as a Result. start runs the start script,
 * and drive runs Drive on the runtime in target/dist, giving it the steps, then "--", then the
 * launcher's arguments. Tests use data and install to prepare that folder before a run and to
 * inspect it after.
 */
package app.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the launcher as a separate process with its data folder in a temporary home. */
class Runs {
	/**
	 * The path is relative to the working folder, so the tests must run from the project folder.
	 */
	static final String DIST = "target/dist";

	/**
	 * code is the child's exit value, and out is everything it wrote to both streams.
	 */
	record Result(int code, String out) {
	}

	static Path home () throws IOException {
		return Files.createTempDirectory("home");
	}

	/** The start script, as a user runs it. */
	static Result start (Path home, String input, String... args) throws Exception {
		// No working folder is set on the ProcessBuilder, so "./start" is looked up in the test's
		// current folder.
		List<String> command = new ArrayList<>(List.of("./start"));
		command.addAll(Arrays.asList(args));
		return run(home, input, command);
	}

	/** The launcher started as its main does, on the runtime stand-in, then the steps of {@link Drive}. */
	static Result drive (Path home, List<String> steps, String... args) throws Exception {
		// The classpath joins the launcher jar with test-classes, so Drive and the launcher
		// classes load together on the bundled runtime.
		List<String> command = new ArrayList<>(List.of(DIST + "/jre/bin/java", "-DSpineJava", "-cp",
			DIST + "/launcher.jar" + File.pathSeparator + "target/test-classes", Drive.class.getName()));
		command.addAll(steps);
		// "--" marks where Drive's steps end. For example, drive(home, [a, b], "-x", "p") runs
		// "... Drive a b -- -x p".
		command.add("--");
		command.addAll(Arrays.asList(args));
		return run(home, "", command);
	}

	static Result run (Path home, String input, List<String> command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The java launcher in the child reads JDK_JAVA_OPTIONS, so any java process that the
		// start script starts also gets this home. Its "Picked up" notice then lands in out as
		// well.
		builder.environment().put("JDK_JAVA_OPTIONS", "-Duser.home=" + home);
		// Output goes to a file instead of a pipe, so the child never blocks on a full pipe, and
		// the file is read once the child has finished.
		File output = Files.createTempFile("out", ".txt").toFile();
		builder.redirectOutput(output);
		Process process = builder.start();
		// Writing the input and then closing the stream gives the child an end of input; with ""
		// it sees that end at once.
		process.getOutputStream().write(input.getBytes());
		process.getOutputStream().close();
		// A process still running after 120 seconds is killed and waited for, so exitValue below
		// does not throw. The code it then returns is the one from the killed process.
		if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		String out = Files.readString(output.toPath());
		// Each command and its output go to the test's own output to help find a failure.
		System.out.println(String.join(" ", command) + "\n" + out);
		return new Result(process.exitValue(), out);
	}

	/** The data folder's file. */
	static Path data (Path home, String name) {
		return home.resolve(".spine").resolve(name);
	}

	/** Installs the editor stand-in, or another file, as the update for the version. */
	static void install (Path home, String version, Path file) throws IOException {
		Files.createDirectories(data(home, "updates"));
		// Files.copy without options throws if the target exists, so installing the same version
		// again needs the file gone first, as in LicenceTest.cancel.
		Files.copy(file, data(home, "updates/" + version));
		// Appends "cls=<version>", creating .data if it is absent, so every install adds one more
		// line.
		Files.writeString(data(home, ".data"), "cls=" + version + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static final Path EDITOR = Path.of("target/editor-stand-in.jar");
}
