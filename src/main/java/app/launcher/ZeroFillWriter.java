package app.launcher;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;

/** A buffered writer over the stream that fills the buffer with the machine's id. */
final class ZeroFillWriter extends BufferedWriter {
	ZeroFillWriter (FileUpdater updater, OutputStream output, int size, ByteBuffer buffer) {
		super(new OutputStreamWriter(output), size);
		updater.launcher.zeroFill(0, buffer);
	}
}
