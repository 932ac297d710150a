package app.launcher;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** A filter stream that fills the buffer with the machine's id. */
final class ZeroFillStream extends FilterOutputStream {
	ZeroFillStream (FileUpdater updater, OutputStream output, ByteBuffer buffer) {
		super(output);
		updater.launcher.zeroFill(0, buffer);
	}
}
