package app.launcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/** One launcher at a time: a project path given while another process holds the lock is handed to it. */
public final class SingleInstanceLock {
	private static FileLock lock;

	public static void forwardOrLock (String projectPath) throws IOException {
		lock = new RandomAccessFile(Platform.getDataFile("launcher.lock", false), "rw").getChannel().tryLock();
		if (lock != null) return;
		FileOutputStream output = new FileOutputStream(Platform.getDataFile("launcher.project", false));
		output.write(Util.canonicalPathOf(projectPath).getBytes("UTF-8"));
		output.close();
		Runtime.getRuntime().halt(0);
	}

	public static void releaseLock () throws IOException {
		if (lock == null) return;
		lock.release();
		lock.channel().close();
		lock = null;
	}
}
