package app.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

/** Creates temporary files. */
public class TempFiles {
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Tries each location in order and returns the first path that can be written (and made
	 * executable when asked) and that the callback accepts. Throws LaunchException when none
	 * works.
	 */
	private static File createInDirectories (String relativeDir, String filename, boolean forceRandomPath,
			boolean forceExecutable, FileProcessor finishCallback) {
		boolean trial = false;
		// "relativePath" is a relative path starting with "/".
		String relativePath = relativeDir == null ? "/" + filename : "/" + relativeDir + "/" + filename;
		String root = System.getProperty("java.io.tmpdir").replace('\\', '/');
		if(!root.endsWith("/")) root += '/';
		String userhome = System.getProperty("user.home").replace('\\', '/');
		if(!userhome.endsWith("/")) userhome += '/';
		String shared = Platform.isMac ? new File(System.getProperty("home", ""), "shared").getAbsolutePath()
					: Platform.isWindows ? new File(System.getenv("ALLUSERSPROFILE"), (trial ? "SpineTrial"
							: "Spine")).getAbsolutePath() : (trial ? ".spinetrial" : ".spine");
		shared = shared.replace('\\', '/');
		if(!shared.endsWith("/")) shared += '/';
		// Earlier entries are preferred. Each entry with randomSuffix gets a fresh random name on
		// every call.
		String[] attempts = new String[] {
			// Folders under the temp dir.
			root + ".spine/" + System.getProperty("user.name") + relativePath,
			root + ".spine" + relativePath,
			root + "spine/" + System.getProperty("user.name") + relativePath,
			root + "spine" + relativePath,

			// Folder under the user home.
			userhome + (trial ? "SpineTrial" : "Spine") + "/temp" + relativePath,

			// Folders under the temp dir with appended random characters.
			root + ".spine/" + System.getProperty("user.name") + "." + randomSuffix() + relativePath,
			root + ".spine/" + randomSuffix() + relativePath,
			root + "spine/" + System.getProperty("user.name") + "." + randomSuffix() + relativePath,
			root + "spine/" + randomSuffix() + relativePath,

			// Directly in the temp dir.
			relativeDir != null ? null : root + filename,
			null, // Null means use File.createTempFile.
			root + "." + randomSuffix() + relativePath,
			root + randomSuffix() + relativePath,

			// Folders under the user home.
			userhome + (trial ? "SpineTrial" : "Spine") + "/.temp" + relativePath,
			userhome + ".spine" + relativePath,
			userhome + ".temp" + relativePath,
			userhome + "temp" + relativePath,
			userhome + "." + randomSuffix() + relativePath,

			// Current folder.
			".temp" + relativePath,
			"temp" + relativePath,

			// Shared folder.
			shared + ".temp" + relativePath,
			shared + "temp" + relativePath,
			shared + "." + randomSuffix() + relativePath,
		};
		// Error priority for the final exception: callback failure, then an exception thrown while
		// trying, then the first unusable path.
		Throwable thrownError = null;
		Throwable firstError = null;
		Throwable callbackError = null;
		for (String folder : attempts) {
			try {
				if(folder == null) {
					File tempFile = Platform
							.canonicalFile(File.createTempFile(relativeDir != null ? relativeDir : ".spine", ".tmp"));
					// The file from createTempFile is deleted and its unique name is reused as a
					// directory holding filename. Since it no longer exists, prepareFile records
					// it in createdDirs and deleteAll removes it on failure.
					if(deleteWithRetry(tempFile)) {
						File path = new File(tempFile, filename);
						// createdDirs are any directories that didn't exist prior to creating the temp file.
						ArrayList createdDirs = new ArrayList();
						if(prepareFile(path, forceRandomPath, forceExecutable, createdDirs) == null) {
							Throwable throwable;
							if((throwable = applyCallback(finishCallback, path)) == null)
								return path;
							// Assign first error.
							if(callbackError == null)
								callbackError = throwable;
						}
						// Callback failed or path not usable; don't use this path.
						deleteAll(createdDirs);
					}
					continue;
				}

				File path = Platform.canonicalFile(new File(folder));

				// createdDirs are any directories that didn't exist prior to creating the temp file.
				ArrayList createdDirs = new ArrayList();
				Throwable throwable;
				if((throwable = prepareFile(path, forceRandomPath, forceExecutable, createdDirs)) != null) {
					if(firstError == null) firstError = throwable;
				} else {
					if((throwable = applyCallback(finishCallback, path)) == null)
						return path;
					// Assign first error.
					if(callbackError == null)
						callbackError = throwable;
				}
				// Callback failed or path not usable; don't use this path.
				deleteAll(createdDirs);
			} catch (Throwable ex) {
				// Assign first error.
				if(thrownError == null) thrownError = ex;
			}
		}

		// All attempts failed, return most informative error.
		if(callbackError != null)
			throw new LaunchException("Unable to create a temporary file.", callbackError);
		else if(thrownError != null)
			throw new LaunchException("Unable to create a temporary file.", thrownError);
		throw new LaunchException("Unable to create a temporary file.", firstError);
	}

	/**
	 * Returns null on success or with no callback. On failure the path is deleted and the error is
	 * returned, so the caller moves on to the next location.
	 */
	private static Throwable applyCallback(FileProcessor finishCallback, File path) {
		if(finishCallback == null)
			return null;
		try {
			finishCallback.process(path);
		} catch (Throwable throwable) {
			deleteWithRetry(path);
			return throwable;
		}
		return null;
	}

	/**
	 * Finds a writable path for a temp file.
	 * @param name The unique name for this temp file, rather than the file path that is required.
	 * @param forceExecutable Require that the path can be made executable.
	 * @param finishCallback Called with the path; if it throws, the next location is tried. May be null.
	 * @return File object with a writable path.
	 */
	public static File createTempFile(String name, boolean forceExecutable, FileProcessor finishCallback) {
		Throwable ex = null;
		// Up to 10 rounds, each with a new random file name, so a failure tied to one name doesn't
		// end the search.
		for (int i = 0; i < 10; i++) {
			try {
				return createInDirectories(null, name + "." + randomSuffix() + ".tmp", false, forceExecutable, finishCallback);
			} catch (Throwable t) {
				if(ex == null) ex = t; // Assign first exception.
			}
		}
		throw new LaunchException("Unable to create a temporary file (" + name + ").", ex);
	}

	/**
	 * Finds a writable path for a named file.
	 * @param relativeDir The folder for the file; may be null.
	 * @param filename The name of the file.
	 * @param forceExecutable Require that the path can be made executable.
	 * @param finishCallback Called with the path; if it throws, the next location is tried. May be null.
	 * @return File object with a writable path.
	 */
	public static File createNamedTempFile(String relativeDir, String filename, boolean forceExecutable,
			FileProcessor finishCallback) {
		Throwable ex = null;
		for (int i = 0; i < 10; i++) {
			String folder = relativeDir;
			// The first attempt uses relativeDir as given. Later ones add a random suffix, e.g.
			// "cache" then "cache.1a2b3c".
			if(i > 0) { // Subsequent attempts use a random name.
				if(relativeDir == null)
					folder = "." + randomSuffix();
				else
					folder = relativeDir + "." + randomSuffix();
			}
			try {
				return createInDirectories(folder, filename, false, forceExecutable, finishCallback);
			} catch (Throwable t) {
				if(ex == null) ex = t; // Assign first exception.
			}
		}
		throw new LaunchException("Unable to create a temporary file (" + filename + ").", ex);
	}

	// The given path is checked to ensure a file can be written and then the file is deleted if it didn't exist before.
	// When forceRandomPath is true, a random file underneath the given path is checked instead.
	// Returns null for success, or a Throwable if there was a problem.
	private static Throwable prepareFile (File targetFile, boolean forceRandomPath, boolean forceExecutable,
			ArrayList createdDirs) {
		// A file that already existed is kept. One created only for this check is removed.
		boolean didExistPrior = false;

		// Get random path instead of the given path.
		if(forceRandomPath)
			targetFile = new File(targetFile, UUID.randomUUID().toString());

		// Check to see if the path already exists
		File parentDir = targetFile.getParentFile();
		if(targetFile.exists()) {
			didExistPrior = true;
			if(!targetFile.canWrite())
				return new IOException("Path is not writable: " + targetFile.getAbsolutePath());
		} else {
			// Create parent path and ensure it is a directory.
			mkdirsTracked(parentDir, createdDirs);
			if(!parentDir.isDirectory()) return new IOException("Unable to create parent directories for path: "
					+ targetFile.getAbsolutePath());
		}

		// Append to the path to see if it can be written.
		Throwable ex;
		try {
			// Append mode doesn't truncate a file that already exists.
			FileOutputStream out = new FileOutputStream(targetFile, true);
			out.close();
			if(forceExecutable && !isExecutable(targetFile))
				ex = new IOException("Path is not executable: " + targetFile.getAbsolutePath());
			else
				ex = null;
		} catch (Throwable t) {
			ex = t;
		} finally {
			// In finally, so the probe file is removed even when the write or executable check
			// fails.
			if(!didExistPrior) {
				// Delete the file we created if it didn't exist prior.
				deleteWithRetry(targetFile);
			}
		}
		if(ex != null) return ex;

		return null;
	}

	/**
	 * May change permissions: setExecutable(true, false) grants execute to all users, not just the
	 * owner.
	 */
	private static boolean isExecutable (File path) {
		if(Platform.isWindows) {
			// On Windows, a path with non-ASCII characters is not accepted as executable.
			String targetFile = Platform.canonicalPath(path);
			boolean containsUnicode = false;
			for (int i = 0, n = targetFile.length(); i < n; i++)
				if(targetFile.charAt(i) > 127) {
					containsUnicode = true;
					break;
				}
			if(containsUnicode) return false;
		}
		try {
			if(path.canExecute()) return true;
			path.setExecutable(true, false);
			return path.canExecute();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Adds every missing directory from dir up to the root, deepest first, before creating them.
	 */
	private static void mkdirsTracked (File dir, ArrayList createdDirs) {
		File rootDir = dir;
		while (rootDir != null) {
			if(!rootDir.exists()) createdDirs.add(rootDir);
			rootDir = rootDir.getParentFile();
		}
		dir.mkdirs();
	}

	private static void deleteAll (ArrayList files) {
		int fileCount = files.size();
		for (int i = 0; i < fileCount; i++)
			deleteRecursively((File)files.get(i));
	}

	// Deletes the contents of a file or folder, but not the folder itself.
	// When keepDirectories is true, subfolders are emptied but kept.
	private static void deleteContents(File file, boolean keepDirectories) {
		if(!file.exists()) return;
		File[] children = file.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, and then nothing is
		// deleted.
		if(children == null) return;
		for (int i = 0, n = children.length; i < n; i++) {
			if(!children[i].isDirectory()) {
				deleteWithRetry(children[i]);
			} else {
				if(keepDirectories)
					deleteContents(children[i], true);
				else
					deleteRecursively(children[i]);
			}
		}
	}

	// Deletes a root folder or file, recursive.
	private static boolean deleteRecursively(File file) {
		deleteContents(file, false);
		return deleteWithRetry(file);
	}

	// Use File#delete but allow for some retries for locked files.
	private static boolean deleteWithRetry(File file) {
		// Up to 10 attempts. Most retries just yield; retry 5 sleeps 7 ms and retry 8 sleeps 15
		// ms. A file that is already gone counts as deleted.
		int retries = 0;
		while (retries < 10) {
			if(file.delete() || !file.exists()) return true;
			try {
				if(retries == 5)
					Thread.sleep(7);
				else if(retries == 8)
					Thread.sleep(15);
				else
					Thread.yield();
			} catch (Throwable ex) {
				// Ignore exception.
			}
			retries++;
		}
		return false;
	}

	private static String randomSuffix() {
		long value = random.nextLong();
		// Math.abs(Long.MIN_VALUE) stays negative, so that value maps to 0. The result is unsigned
		// hex of up to 16 digits, e.g. -255 gives "ff".
		return Long.toHexString(value == Long.MIN_VALUE ? 0 : Math.abs(value));
	}
}
