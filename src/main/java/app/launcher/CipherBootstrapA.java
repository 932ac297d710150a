package app.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.io.IOException;

/** Loads the library extracted to the file. */
final class CipherBootstrapA implements FileProcessor {
	private NativeLoader loader;
	private String sourcePath, sourceCrc;

	CipherBootstrapA (NativeLoader loader, String sourcePath, String sourceCrc) {
		this.loader = loader;
		this.sourcePath = sourcePath;
		this.sourceCrc = sourceCrc;
	}

	@Override
	public void process (File file)
		throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		loader.loadExtracted(sourcePath, sourceCrc, file);
	}
}
