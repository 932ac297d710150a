package app.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipFile;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** The update file, opened as a zip; fills the buffer with the machine's id. */
public final class LaunchZipFile extends ZipFile {
	public LaunchZipFile (Launcher launcher, File file, String version, ByteBuffer buffer) throws IOException {
		super(file);
		launcher.zeroFill(0, buffer);
	}
}
