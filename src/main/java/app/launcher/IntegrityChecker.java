/*
 * Checks the bundled Java runtime on a background thread before the launcher goes on. It reads a
 * fixed, platform-specific list of files under the jre directory beside the launcher's code
 * location. Their bytes go, in list order, into one 64-bit checksum, and the decimal result is
 * compared with a constant for the current build. A match posts a LauncherStarter to the Swing
 * event queue. A mismatch or any error while reading logs a message, then either halts the process
 * in batch mode or posts an IntegrityResetTask.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends Thread so the file reading runs off the Swing event thread. Like any Thread it can be
 * started only once, and results reach the UI only through EventQueue.invokeLater.
 */
public final class IntegrityChecker
	extends Thread
{
	/**
	 * One read buffer is reused for every file. Each read fills at most 16384 bytes and only the
	 * first readLen bytes are hashed, so leftover bytes from an earlier, longer read never enter
	 * the checksum.
	 */
	private final byte[] buffer = new byte[16384];
	/**
	 * The launcher this check runs for; run itself never reads it, so it is there for code that is
	 * handed this checker.
	 */
	final Launcher launcher;
	public IntegrityChecker(Launcher launcher_)
	{
		launcher = launcher_;
	}
	
	@Override
	public final void run()
	{
		// A single checksum accumulates across all listed files rather than one per file, so the
		// final value depends on every file and on their order.
		Crc64Checksum crc64Checksum = new Crc64Checksum();
		// Set by the catch block when a file cannot be opened or read, or anything else throws. It
		// overrides the comparison, so a partial hash can never pass.
		boolean exceptionOrAbnormalCancelChecksum = false;
		try
		{
			// Takes the location of the code that holds Launcher, converts it to a File and goes
			// to that file's parent. For example, a code source /opt/app/launcher.jar gives
			// /opt/app/jre.
			File appDir = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "jre");
			// Uses forward slashes and ends with one slash, so each relative entry can be appended
			// directly; C:\app\jre becomes C:/app/jre/.
			String appDirPath = appDir.getAbsolutePath().replace("\\", "/");
			if (!appDirPath.endsWith("/"))
				appDirPath = appDirPath + "/";
			// Relative paths, hashed in exactly this order over their concatenated bytes. Adding,
			// removing, renaming or reordering an entry changes the result, and the matching
			// expected constant below must change with it.
			ArrayList<String> checksumFiles = new ArrayList<String>();
			// The branch chosen here must line up with the conditions in validChecksum. The final
			// else serves any build that is neither Linux nor Mac, and its result is compared only
			// against the Windows constant.
			if (BuildFlags.linux && !BuildFlags.alternateBuild)
			{
				checksumFiles.add("bin/java");
				checksumFiles.add("conf/net.properties");
				checksumFiles.add("conf/security/java.policy");
				checksumFiles.add("conf/security/java.security");
				checksumFiles.add("conf/security/policy/limited/default_local.policy");
				checksumFiles.add("conf/security/policy/limited/default_US_export.policy");
				checksumFiles.add("conf/security/policy/limited/exempt_local.policy");
				checksumFiles.add("conf/security/policy/README.txt");
				checksumFiles.add("conf/security/policy/unlimited/default_local.policy");
				checksumFiles.add("conf/security/policy/unlimited/default_US_export.policy");
				checksumFiles.add("conf/sound.properties");
				checksumFiles.add("lib/classlist");
				checksumFiles.add("lib/jexec");
				checksumFiles.add("lib/jli/libjli.so");
				checksumFiles.add("lib/jrt-fs.jar");
				checksumFiles.add("lib/jvm.cfg");
				checksumFiles.add("lib/libawt.so");
				checksumFiles.add("lib/libawt_headless.so");
				checksumFiles.add("lib/libawt_xawt.so");
				checksumFiles.add("lib/libfontmanager.so");
				checksumFiles.add("lib/libfreetype.so.6");
				checksumFiles.add("lib/libjava.so");
				checksumFiles.add("lib/libjavajpeg.so");
				checksumFiles.add("lib/libjawt.so");
				checksumFiles.add("lib/libjimage.so");
				checksumFiles.add("lib/libjsig.so");
				checksumFiles.add("lib/libjsound.so");
				checksumFiles.add("lib/libjsoundalsa.so");
				checksumFiles.add("lib/liblcms.so");
				checksumFiles.add("lib/libmlib_image.so");
				checksumFiles.add("lib/libnet.so");
				checksumFiles.add("lib/libnio.so");
				checksumFiles.add("lib/libprefs.so");
				checksumFiles.add("lib/libsplashscreen.so");
				checksumFiles.add("lib/libverify.so");
				checksumFiles.add("lib/libzip.so");
				checksumFiles.add("lib/modules");
				checksumFiles.add("lib/psfont.properties.ja");
				checksumFiles.add("lib/psfontj2d.properties");
				checksumFiles.add("lib/security/blacklisted.certs");
				checksumFiles.add("lib/security/cacerts");
				checksumFiles.add("lib/security/default.policy");
				checksumFiles.add("lib/server/libjsig.so");
				checksumFiles.add("lib/server/libjvm.so");
				checksumFiles.add("lib/server/Xusage.txt");
				checksumFiles.add("lib/tzdb.dat");
			}
			else if (BuildFlags.linux && BuildFlags.alternateBuild)
			{
				// Same entries as the standard Linux list, but this build has its own expected
				// checksum below.
				checksumFiles.add("bin/java");
				checksumFiles.add("conf/net.properties");
				checksumFiles.add("conf/security/java.policy");
				checksumFiles.add("conf/security/java.security");
				checksumFiles.add("conf/security/policy/limited/default_local.policy");
				checksumFiles.add("conf/security/policy/limited/default_US_export.policy");
				checksumFiles.add("conf/security/policy/limited/exempt_local.policy");
				checksumFiles.add("conf/security/policy/README.txt");
				checksumFiles.add("conf/security/policy/unlimited/default_local.policy");
				checksumFiles.add("conf/security/policy/unlimited/default_US_export.policy");
				checksumFiles.add("conf/sound.properties");
				checksumFiles.add("lib/classlist");
				checksumFiles.add("lib/jexec");
				checksumFiles.add("lib/jli/libjli.so");
				checksumFiles.add("lib/jrt-fs.jar");
				checksumFiles.add("lib/jvm.cfg");
				checksumFiles.add("lib/libawt.so");
				checksumFiles.add("lib/libawt_headless.so");
				checksumFiles.add("lib/libawt_xawt.so");
				checksumFiles.add("lib/libfontmanager.so");
				checksumFiles.add("lib/libfreetype.so.6");
				checksumFiles.add("lib/libjava.so");
				checksumFiles.add("lib/libjavajpeg.so");
				checksumFiles.add("lib/libjawt.so");
				checksumFiles.add("lib/libjimage.so");
				checksumFiles.add("lib/libjsig.so");
				checksumFiles.add("lib/libjsound.so");
				checksumFiles.add("lib/libjsoundalsa.so");
				checksumFiles.add("lib/liblcms.so");
				checksumFiles.add("lib/libmlib_image.so");
				checksumFiles.add("lib/libnet.so");
				checksumFiles.add("lib/libnio.so");
				checksumFiles.add("lib/libprefs.so");
				checksumFiles.add("lib/libsplashscreen.so");
				checksumFiles.add("lib/libverify.so");
				checksumFiles.add("lib/libzip.so");
				checksumFiles.add("lib/modules");
				checksumFiles.add("lib/psfont.properties.ja");
				checksumFiles.add("lib/psfontj2d.properties");
				checksumFiles.add("lib/security/blacklisted.certs");
				checksumFiles.add("lib/security/cacerts");
				checksumFiles.add("lib/security/default.policy");
				checksumFiles.add("lib/server/libjsig.so");
				checksumFiles.add("lib/server/libjvm.so");
				checksumFiles.add("lib/server/Xusage.txt");
				checksumFiles.add("lib/tzdb.dat");
			}
			else if (BuildFlags.mac)
			{
				// Unlike the Linux lists there is no bin/java entry, and native libraries use the
				// dylib suffix.
				checksumFiles.add("conf/net.properties");
				checksumFiles.add("conf/security/java.policy");
				checksumFiles.add("conf/security/java.security");
				checksumFiles.add("conf/security/policy/limited/default_local.policy");
				checksumFiles.add("conf/security/policy/limited/default_US_export.policy");
				checksumFiles.add("conf/security/policy/limited/exempt_local.policy");
				checksumFiles.add("conf/security/policy/README.txt");
				checksumFiles.add("conf/security/policy/unlimited/default_local.policy");
				checksumFiles.add("conf/security/policy/unlimited/default_US_export.policy");
				checksumFiles.add("conf/sound.properties");
				checksumFiles.add("lib/classlist");
				checksumFiles.add("lib/fontconfig.bfc");
				checksumFiles.add("lib/fontconfig.properties.src");
				checksumFiles.add("lib/jli/libjli.dylib");
				checksumFiles.add("lib/jrt-fs.jar");
				checksumFiles.add("lib/jspawnhelper");
				checksumFiles.add("lib/jvm.cfg");
				checksumFiles.add("lib/libawt.dylib");
				checksumFiles.add("lib/libawt_lwawt.dylib");
				checksumFiles.add("lib/libfontmanager.dylib");
				checksumFiles.add("lib/libfreetype.dylib");
				checksumFiles.add("lib/libjava.dylib");
				checksumFiles.add("lib/libjavajpeg.dylib");
				checksumFiles.add("lib/libjawt.dylib");
				checksumFiles.add("lib/libjimage.dylib");
				checksumFiles.add("lib/libjsig.dylib");
				checksumFiles.add("lib/libjsound.dylib");
				checksumFiles.add("lib/liblcms.dylib");
				checksumFiles.add("lib/libmlib_image.dylib");
				checksumFiles.add("lib/libnet.dylib");
				checksumFiles.add("lib/libnio.dylib");
				checksumFiles.add("lib/libosx.dylib");
				checksumFiles.add("lib/libosxapp.dylib");
				checksumFiles.add("lib/libosxsecurity.dylib");
				checksumFiles.add("lib/libosxui.dylib");
				checksumFiles.add("lib/libprefs.dylib");
				checksumFiles.add("lib/libsplashscreen.dylib");
				checksumFiles.add("lib/libverify.dylib");
				checksumFiles.add("lib/libzip.dylib");
				checksumFiles.add("lib/modules");
				checksumFiles.add("lib/psfont.properties.ja");
				checksumFiles.add("lib/psfontj2d.properties");
				checksumFiles.add("lib/security/blacklisted.certs");
				checksumFiles.add("lib/security/cacerts");
				checksumFiles.add("lib/security/default.policy");
				checksumFiles.add("lib/server/libjsig.dylib");
				checksumFiles.add("lib/server/libjvm.dylib");
				checksumFiles.add("lib/server/Xusage.txt");
				checksumFiles.add("lib/tzdb.dat");
			}
			else
			{
				// These two entries climb two directories above jre. For example,
				// /x/app/lib/jre/../../ resolves to /x/app/, so files outside the runtime folder
				// are covered too.
				checksumFiles.add("../../Spine.exe");
				checksumFiles.add("../../Spine.com");
				checksumFiles.add("bin/awt.dll");
				checksumFiles.add("bin/fontmanager.dll");
				checksumFiles.add("bin/freetype.dll");
				checksumFiles.add("bin/java.dll");
				checksumFiles.add("bin/javajpeg.dll");
				checksumFiles.add("bin/jawt.dll");
				checksumFiles.add("bin/jimage.dll");
				checksumFiles.add("bin/jli.dll");
				checksumFiles.add("bin/jsound.dll");
				checksumFiles.add("bin/jsoundds.dll");
				checksumFiles.add("bin/lcms.dll");
				checksumFiles.add("bin/mlib_image.dll");
				checksumFiles.add("bin/msvcp120.dll");
				checksumFiles.add("bin/msvcr120.dll");
				checksumFiles.add("bin/net.dll");
				checksumFiles.add("bin/nio.dll");
				checksumFiles.add("bin/prefs.dll");
				checksumFiles.add("bin/server/jvm.dll");
				checksumFiles.add("bin/splashscreen.dll");
				checksumFiles.add("bin/verify.dll");
				checksumFiles.add("bin/zip.dll");
				checksumFiles.add("conf/net.properties");
				checksumFiles.add("conf/security/java.policy");
				checksumFiles.add("conf/security/java.security");
				checksumFiles.add("conf/security/policy/limited/default_local.policy");
				checksumFiles.add("conf/security/policy/limited/default_US_export.policy");
				checksumFiles.add("conf/security/policy/limited/exempt_local.policy");
				checksumFiles.add("conf/security/policy/README.txt");
				checksumFiles.add("conf/security/policy/unlimited/default_local.policy");
				checksumFiles.add("conf/security/policy/unlimited/default_US_export.policy");
				checksumFiles.add("conf/sound.properties");
				checksumFiles.add("lib/classlist");
				checksumFiles.add("lib/fontconfig.bfc");
				checksumFiles.add("lib/fontconfig.properties.src");
				checksumFiles.add("lib/jawt.lib");
				checksumFiles.add("lib/jrt-fs.jar");
				checksumFiles.add("lib/jvm.cfg");
				checksumFiles.add("lib/jvm.lib");
				checksumFiles.add("lib/modules");
				checksumFiles.add("lib/psfont.properties.ja");
				checksumFiles.add("lib/psfontj2d.properties");
				checksumFiles.add("lib/security/blacklisted.certs");
				checksumFiles.add("lib/security/cacerts");
				checksumFiles.add("lib/security/default.policy");
				checksumFiles.add("lib/server/Xusage.txt");
				checksumFiles.add("lib/tzdb.dat");
				checksumFiles.add("lib/tzmappings");
			}
			for (String f : checksumFiles)
			{
				// A missing file throws here, which ends the whole loop and sets the failure flag
				// through the catch.
				InputStream stream = new FileInputStream(appDirPath + f);
				int readLen;
				// read returns -1 only at end of file. An empty file adds nothing to the checksum
				// but must still exist.
				while ((readLen = stream.read(buffer)) != -1)
				{
					// A 20000-byte file, for example, is hashed as one 16384-byte chunk and then a
					// 3616-byte chunk.
					crc64Checksum.update(buffer, 0, readLen);
				}
				stream.close();
			}
			if ((new Date().getYear() + 1900) == 1980)
			{
				System.out.print(" ");
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers the URI conversion and any error from
			// getProtectionDomain, not just file I/O.
			exceptionOrAbnormalCancelChecksum = true;
		}
		// Gives the signed decimal form of the 64-bit value, which is why two of the expected
		// constants are negative.
		String checksum = Long.toString(crc64Checksum.getValue());
		// Each platform build has its own expected checksum over the bundled runtime files.
		boolean validChecksum = !exceptionOrAbnormalCancelChecksum &&
		(
			BuildFlags.windows && checksum.equals("4856877112077076248") ||
			BuildFlags.linux && !BuildFlags.alternateBuild && checksum.equals("4687703913434486405") ||
			BuildFlags.linux && BuildFlags.alternateBuild && checksum.equals("-5263969958504587945") ||
			BuildFlags.mac && checksum.equals("-4978909012645781154")
		);
		// Reached with validChecksum false after any error, or when the build flags match none of
		// the four cases.
		if(!validChecksum)
		{
			Launcher.logMessage("Spine launcher integrity check failed. Please reinstall Spine.");
			// halt ends the process at once with status 1 and skips shutdown hooks, so a batch run
			// never goes past a failed check.
			if(Launcher.options.runBatch)
				Runtime.getRuntime().halt(1);
			// invokeLater hands the follow-up to the Swing event thread, because this method runs
			// on the checker's own thread.
			EventQueue.invokeLater(new IntegrityResetTask(this));
		}
		else
		{
			// Startup continues only from here, on the event thread, after the whole file list was
			// read without error and matched.
			EventQueue.invokeLater(new LauncherStarter(this));
		}
	}
}
