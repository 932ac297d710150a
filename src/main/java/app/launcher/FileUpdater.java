/*
 * Runs as a worker thread that downloads the update file for one version, installs it under the
 * updates directory and hands it to the launcher to load. A file lock keeps other processes from
 * downloading at the same time. A process that had to wait first tries the file another process
 * may just have installed. The download is a POST whose response starts with an 8-hex-digit length
 * and continues with the file bytes. Failed attempts are retried with a growing delay, and the
 * client switches between a main host and an "eu." host after every third failure. Progress, the
 * installed version and the abandon signal are all shared through fields of the launcher. A static
 * bootstrap method decodes a key and data into a class, method name and descriptor, and binds the
 * method handle to a constant call site.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class FileUpdater extends Thread {
    /**
     * The version being downloaded. It names the target file in the updates directory and is
     * recorded as the installed version on success.
     */
    private String version;

    /**
     * Passed to verifyInstall for each checksum check of the installed file.
     */
    private String code;

    /**
     * Request URL. Its host prefix is rewritten to the main or "eu." server on each attempt.
     */
    private String url;

    /**
     * Connect timeout in milliseconds, as HttpURLConnection takes it.
     */
    private int connectTimeout;

    private int readTimeout;

    final String label;

    final Launcher launcher;

    /**
     * The name parameter becomes the thread name. Nothing here starts the thread, so run executes
     * once start is called.
     */
    public FileUpdater(Launcher launcher, String name, String version, String code, String url, int connectTimeout, int readTimeout, String label) {
        super(name);
        this.launcher = launcher;
        this.version = version;
        this.code = code;
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.label = label;
    }

    @Override
    public final void run() {
        int waiting = 0;
        FileChannel channel = null;
        FileLock lock = null;
        // The lock file is deleted first so a stale one is recreated. While another process holds
        // it, the delete can fail and the open below reuses the held file.
        File lockFile = Platform.getDataFile(".download", false);
        lockFile.delete();
        try {
            channel = new FileOutputStream(lockFile).getChannel();
            // The lock is held by another process while it downloads the update.
            while (true) {
                // tryLock returns null while another process holds the lock, so this polls every
                // 125 ms. If lock or channel setup throws, the catch logs it and the download goes
                // ahead with no lock held.
                lock = channel.tryLock();
                if (lock != null) break;
                // waiting records that at least one poll failed, so the message is logged only
                // once and the installed-file shortcut below is tried.
                if (waiting == 0) {
                    waiting = 1;
                    Launcher.logInfo("Waiting for existing update to complete...");
                }
                Thread.sleep(125L);
            }
        } catch (Throwable exc) {
            Launcher.logMessage("Unable to acquire download lock:");
            exc.printStackTrace(System.out);
        }
        File existingFile = Platform.getUpdatesFile(version);
        // Waiting means another process probably just installed this file. If it passes the
        // checksum, it is loaded without downloading. installedVersion is pointed at version only
        // for the check and cleared if the check fails.
        if (waiting != 0) {
            // The size is read before the check so startLoad gets the length of the file that was
            // verified.
            long fileSize = existingFile.length();
            launcher.installedVersion = version;
            if (launcher.verifyInstall(true, code)) {
                try {
                    // This early return happens before the try block whose finally releases the
                    // lock, so the lock and channel must be freed here. channel is non-null
                    // because waiting is only set after the channel opened.
                    if (lock != null) lock.release();
                    channel.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace(System.out);
                }
                launcher.startLoad(version, null, fileSize);
                return;
            }
            launcher.installedVersion = null;
        }
        {
            File downloadedFile = null;
            try {
                try {
                    ByteBuffer localCryptMemBuf = ByteBuffer.allocateDirect(512);
                    ByteBuffer remoteCryptMemBuf = ByteBuffer.allocateDirect(512);
                    // The temp file collects every attempt's bytes. The output stream opened on it
                    // stays open across retries, so a later attempt appends after what earlier
                    // attempts wrote.
                    downloadedFile = TempFiles.createTempFile("update", false, null);
                    boolean isRetry = launcher.installedVersion != null;
                    int totalBytesRead = 0;
                    int expectedLength = -1;
                    int errorDelay = 0;
                    int retryCount = 0;
                    // Holds the 8-character length header. It persists across retries, so once a
                    // header is complete, later responses are written straight to the file with
                    // nothing parsed from them.
                    StringBuilder headerBuilder = new StringBuilder(8);

                    FileOutputStream fos = new FileOutputStream(downloadedFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, 8192);
                    byte[] buffer = new byte[8192];

                    // The starting host follows the remembered euMode setting, or the URL if it
                    // already points at the "eu." host.
                    boolean euServer = (Launcher.euMode || url.startsWith("https://eu."));
                    // The loop ends after a response is fully read, or when loadMessage is set from
                    // elsewhere.
                    while (launcher.loadMessage == null) {
                        try {
                            // No delay before the first attempt, since errorDelay starts at 0. The
                            // failure handler below raises it before the next try.
                            Thread.sleep(errorDelay * 1000);
                        } catch (InterruptedException interruptedException) {
                        }
                        // Switch between the two download servers after repeated failures.
                        if (retryCount > 2 && retryCount % 3 == 0) euServer = !euServer;
                        String downloadUrl = url;
                        if (euServer) {
                            if (downloadUrl.startsWith("http://updateserver.example")) {
                                downloadUrl = "http://eu.updateserver.example" + downloadUrl.substring(27);
                            } else if (downloadUrl.startsWith("https://updateserver.example")) {
                                downloadUrl = "https://eu.updateserver.example" + downloadUrl.substring(28);
                            }
                        } else if (downloadUrl.startsWith("http://eu.updateserver.example")) {
                            downloadUrl = "http://updateserver.example" + downloadUrl.substring(30);
                        } else if (downloadUrl.startsWith("https://eu.updateserver.example")) {
                            downloadUrl = "https://updateserver.example" + downloadUrl.substring(31);
                        }
                        HttpURLConnection httpUrlConnection = null;
                        BufferedInputStream bufferedInputStream = null;
                        try {
                            URL requestUrl = new URL(downloadUrl);
                            httpUrlConnection = (HttpURLConnection) requestUrl.openConnection();
                            httpUrlConnection.setConnectTimeout(connectTimeout);
                            httpUrlConnection.setReadTimeout(readTimeout);
                            httpUrlConnection.setDoInput(true);
                            // Output is enabled because the form fields are sent in the request
                            // body. "Connection: close" keeps each attempt on a fresh connection.
                            httpUrlConnection.setDoOutput(true);
                            httpUrlConnection.setUseCaches(false);
                            httpUrlConnection.setRequestProperty("Accept", "*/*");
                            httpUrlConnection.setRequestProperty("Connection", "close");
                            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            httpUrlConnection.setRequestMethod("POST");
                            httpUrlConnection.connect();

                            // Both direct buffers are handed to the writer and stream here. The
                            // checks and id values below read bytes from them after parameters
                            // have been written.
                            Writer writer = new ZeroFillWriter(this, new ZeroFillStream(this, httpUrlConnection.getOutputStream(), remoteCryptMemBuf), 1024, localCryptMemBuf);
                            writer.write("r=");
                            writer.write(URLEncoder.encode(Integer.toString(16), "UTF-8"));
                            if (Launcher.options.licenseKey != null) {
                                writer.write("&k=");
                                writer.write(URLEncoder.encode(Launcher.options.licenseKey, "UTF-8"));
                            }
                            // On a retry after partial data, d sends the byte count already saved
                            // in the temp file.
                            if (totalBytesRead > 0) {
                                writer.write("&d=");
                                writer.write(URLEncoder.encode(totalBytesRead + "", "UTF-8"));
                            }
                            writer.write("&u=");
                            // The same byte test runs on both buffers. Its RuntimeException
                            // message lacks the invalid-response text, so the catch below treats
                            // it as a connection failure and retries.
                            if (remoteCryptMemBuf.get(remoteCryptMemBuf.get(Integer.parseInt("267")) & 0xFF) != Integer.parseInt("101") ||
                                localCryptMemBuf.get(localCryptMemBuf.get(Integer.parseInt("267")) & 0xFF) != Integer.parseInt("101")) {
                                throw new RuntimeException("Invalid download.");
                            }
                            // The id begins with the long read at the base offset held in the
                            // buffer. Seven single bytes from fixed distances past that base are
                            // then ORed in at byte positions 0 through 6. The bit at position 56
                            // is not masked before shifting.
                            long localId = launcher.readLongAt(localCryptMemBuf, localCryptMemBuf.get(Integer.parseInt("259")) & 0xFF);
                            int localBase = localCryptMemBuf.get(Integer.parseInt("259")) & 0xFF;
                            localId |= (long) (localCryptMemBuf.get(localBase + Integer.parseInt("453")) & 0xFF) << 40
                                    | (localCryptMemBuf.get(localBase + Integer.parseInt("288")) & 0xFF) << 16
                                    | (long) localCryptMemBuf.get(localBase + Integer.parseInt("327")) << 56
                                    | (localCryptMemBuf.get(localBase + Integer.parseInt("403")) & 0xFF) << 8
                                    | (long) (localCryptMemBuf.get(localBase + Integer.parseInt("277")) & 0xFF) << 24
                                    | (long) (localCryptMemBuf.get(localBase + Integer.parseInt("399")) & 0xFF) << 48
                                    | localCryptMemBuf.get(localBase + Integer.parseInt("269")) & 0xFF;
                            // Built exactly like localId, but from the buffer given to the stream.
                            long remoteId = launcher.readLongAt(remoteCryptMemBuf, remoteCryptMemBuf.get(Integer.parseInt("259")) & 0xFF);
                            int remoteBase = remoteCryptMemBuf.get(Integer.parseInt("259")) & 0xFF;
                            remoteId |= (long) (remoteCryptMemBuf.get(remoteBase + Integer.parseInt("453")) & 0xFF) << 40
                                    | (remoteCryptMemBuf.get(remoteBase + Integer.parseInt("288")) & 0xFF) << 16
                                    | (long) remoteCryptMemBuf.get(remoteBase + Integer.parseInt("327")) << 56
                                    | (remoteCryptMemBuf.get(remoteBase + Integer.parseInt("403")) & 0xFF) << 8
                                    | (long) (remoteCryptMemBuf.get(remoteBase + Integer.parseInt("277")) & 0xFF) << 24
                                    | (long) (remoteCryptMemBuf.get(remoteBase + Integer.parseInt("399")) & 0xFF) << 48
                                    | remoteCryptMemBuf.get(remoteBase + Integer.parseInt("269")) & 0xFF;
                            // Both ids go out in hex, joined by "g". Because "g" is not a hex
                            // digit, the two values can always be split apart again.
                            writer.write(URLEncoder.encode(Long.toString(localId, 16) + "g" + Long.toString(remoteId, 16), "UTF-8"));
                            // Closing the writer ends the request body, and that must happen
                            // before getInputStream reads the response.
                            writer.close();
                            bufferedInputStream = new BufferedInputStream(httpUrlConnection.getInputStream(), 8192);
                            EventQueue.invokeLater(new ActionRunnable(this));
                            int bytesRead;
                            // The read also stops as soon as loadMessage is set from elsewhere.
                            // The retry loop below then breaks and the abandon path runs.
                            while (launcher.loadMessage == null && (bytesRead = bufferedInputStream.read(buffer)) != -1) {
                                int offset = 0;
                                // This loop takes header characters one at a time. continue goes
                                // around for the next character until eight are read, and break
                                // ends the loop once the rest of the chunk is written.
                                while (true) {
                                    // The response starts with the file length as 8 hex digits.
                                    if (bytesRead > 0 && headerBuilder.length() < 8) {
                                        headerBuilder.append((char) buffer[offset]);
                                        offset++;
                                        bytesRead--;
                                        if (headerBuilder.length() != 8) {
                                            continue;
                                        }
                                        // The progress ticker starts once per download, when the
                                        // header completes. Its period is 1000/frameRate ms cast
                                        // to int: 16 ms at 60 fps, or 66 ms at 15 fps for batch
                                        // runs.
                                        float frameRate = Launcher.options.runBatch ? 15.0F : 60.0F;
                                        ScaleUpdateTask ticker = new ScaleUpdateTask(this.launcher, frameRate);
                                        launcher.scheduleTask(ticker, 0, (int) (1.0F / frameRate * 1000.0F));
                                        try {
                                            // Example: a header of "0001F400" gives 128000 payload
                                            // bytes. expectedLength counts only the payload, because
                                            // the header bytes are never added to totalBytesRead.
                                            expectedLength = Integer.parseInt(headerBuilder.toString(), 16);
                                        } catch (NumberFormatException ex) {
                                            // On a bad header, the rest of the chunk is added to
                                            // the text so the error shows what the server sent.
                                            // That message tells the catch below to rethrow
                                            // instead of retrying.
                                            while (bytesRead-- > 0)
                                                headerBuilder.append((char) buffer[offset++]);
                                            throw new RuntimeException("Error downloading update, invalid response: " + headerBuilder.toString().trim());
                                        }
                                    }
                                    // After the header, bytesRead may be 0. Writing zero bytes is
                                    // harmless, and the count then covers payload bytes only.
                                    bufferedOutputStream.write(buffer, offset, bytesRead);
                                    totalBytesRead += bytesRead;
                                    // Progress is set only after a positive length is known. For
                                    // example, 64000 of 128000 bytes gives 0.5, and the animated
                                    // indicator is replaced by that fraction.
                                    if (expectedLength > 0) {
                                        this.launcher.animating = false;
                                        this.launcher.progress = (float) totalBytesRead / expectedLength;
                                    }
                                    break;
                                }
                            }
                            // Reaching the end of the stream, or stopping on loadMessage, ends the
                            // retry loop. Short downloads are caught by the length check after the
                            // loop, not retried.
                            break;
                        } catch (Throwable ex) {
                            String msg = "";
                            if (ex.getMessage() != null)
                                msg = msg + ex.getMessage();
                            if (msg.contains("Error downloading update, invalid response: ")) {
                                // Invalid responses are not retried. The output is closed and the
                                // error goes to the outer catch, which falls back to the installed
                                // version or shows the failure handler.
                                bufferedOutputStream.close();
                                throw ex;
                            }
                            this.launcher.logConnectionError(ex, "ERROR", "", "An error occured while downloading", euServer);
                            retryCount++;
                            // The delay goes 0, then 3, 4, 5 and so on up to 15 seconds. The first
                            // failure sets it to 2 and then adds 1.
                            if (errorDelay == 0) errorDelay = 2;
                            errorDelay++;
                            if (errorDelay > 15) errorDelay = 15;
                            EventQueue.invokeLater(new DownloadInterruptedTask(this, ex, msg));
                        } finally {
                            try {
                                // Runs for every attempt, whether it succeeded or failed, so each
                                // retry starts with a new connection.
                                if (bufferedInputStream != null) bufferedInputStream.close();
                                if (httpUrlConnection != null) httpUrlConnection.disconnect();
                            } catch (IOException iOException) {}
                        }
                    }
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException exLine) {}
                    // A non-null loadMessage means the download was abandoned. The installed version
                    // is started and the process halted; halt skips the finally below, so the temp
                    // file stays and the lock is only freed when the process exits.
                    if (launcher.loadMessage != null) {
                        String installedVersion = this.launcher.installedVersion;
                        if (installedVersion != null)
                            this.launcher.startLoad(installedVersion, this.version, 0L);
                        Runtime.getRuntime().halt(0);
                    }
                    // These checks read the file itself, not the byte count. If the header never
                    // arrived, expectedLength stays -1 and the length check throws.
                    if (!downloadedFile.exists()) {
                        throw new RuntimeException("Downloaded update file was deleted by another process.");
                    }
                    if (downloadedFile.length() == 0L) {
                        throw new RuntimeException("Downloaded update file was empty. Was it modified by another process?");
                    }
                    if (downloadedFile.length() != expectedLength) {
                        throw new RuntimeException("Downloaded update file has incorrect length: " + downloadedFile
                                .length() + ", expected: " + expectedLength);
                    }
                    // Only after the bytes are confirmed is the host that served them remembered,
                    // both for this run and in the "dll" setting.
                    Launcher.euMode = euServer;
                    SettingsStore.writeSetting(true, this.launcher, Launcher.class, "dll", "" + euServer, true);
                    Launcher.deleteRecursive(existingFile);
                    // deleteRecursive runs first, so this only throws when a directory at that
                    // path survived deletion.
                    if (existingFile.isDirectory()) {
                        throw new RuntimeException("Unable to write update file, a directory with the same name already exists: " + Platform.canonicalPath(existingFile));
                    }
                    // Copy failures are ignored here. The length checks that follow decide whether
                    // to try a rename, then a second rename after 500 ms, then one more copy after
                    // another 500 ms.
                    try {
                        Launcher.copyFile(downloadedFile, new FileOutputStream(existingFile).getChannel());
                    } catch (Throwable throwable1) {}
                    if (!existingFile.exists() || existingFile.length() != expectedLength) {
                        downloadedFile.renameTo(existingFile);
                        if (!existingFile.exists() || existingFile.length() != expectedLength) {
                            Thread.sleep(500L);
                            downloadedFile.renameTo(existingFile);
                            if (!existingFile.exists() || existingFile.length() != expectedLength) {
                                Thread.sleep(500L);
                                try {
                                    Launcher.copyFile(downloadedFile, (new FileOutputStream(existingFile)).getChannel());
                                } catch (Throwable throwable1) {}
                            }
                        }
                    }
                    // A rename that worked leaves no temp file; the update file then holds it.
                    if (!downloadedFile.exists() && existingFile.length() != expectedLength) {
                        throw new RuntimeException("Downloaded update file was deleted by another process.");
                    }
                    // A temp file left behind, meaning the copy path was used, must still match
                    // the expected length.
                    if (downloadedFile.exists() && downloadedFile.length() != expectedLength) {
                        throw new RuntimeException("Another process has modified the downloaded update file: " + downloadedFile
                                .length() + ", expected: " + expectedLength);
                    }
                    downloadedFile.delete();
                    if (!existingFile.exists()) {
                        throw new RuntimeException("Update file could not be copied to the update directory.");
                    }
                    if (existingFile.length() != expectedLength) {
                        throw new RuntimeException("Another process has modified the update file: " + existingFile
                                .length() + ", expected: " + expectedLength);
                    }
                    // The checksum check works on installedVersion, so it is pointed at the new
                    // version and then restored whether the check passes or fails. A file that
                    // fails is deleted.
                    String previousVersion = this.launcher.installedVersion;
                    this.launcher.installedVersion = this.version;
                    if (!this.launcher.verifyInstall(true, code)) {
                        this.launcher.installedVersion = previousVersion;
                        existingFile.delete();
                        throw new RuntimeException("Downloaded update file does not match the expected checksum.");
                    }
                    this.launcher.installedVersion = previousVersion;
                    if (Launcher.libraryMode) {
                        // In library mode the file is made readable by all users, writable by its owner.
                        existingFile.setReadable(true, false);
                        existingFile.setWritable(true, true);
                    }
                    // The new version is saved to the "cls" setting only after the checksum
                    // passes, and only then is it made the installed version.
                    SettingsStore.writeSetting(true, this.launcher, Launcher.class, "cls", this.version, false);
                    this.launcher.installedVersion = this.version;
                    Launcher.logInfo("Update complete.");
                    // The expected length is passed as the size, since it equals the installed
                    // file's length at this point.
                    this.launcher.startLoad(this.version, null, expectedLength);
                } catch (Throwable ex) {
                    // Any failure from the steps above lands here, including the rethrown invalid
                    // response and every length, copy and checksum error.
                    Launcher.options.downloadFailed = true;
                    Launcher.logError("The download failed:", ex);
                    String installedVersion = this.launcher.installedVersion;
                    // With an older install present, that install is started with the failure
                    // noted in loadMessage. Only without one is the failure handler shown.
                    if (installedVersion != null) {
                        launcher.loadMessage = "Download failed.";
                        this.launcher.startLoad(installedVersion, null, 0L);
                        // This return still runs the finally below, which deletes the temp file
                        // and releases the lock.
                        return;
                    }
                    EventQueue.invokeLater(new UpdateFailureHandler(this, ex));
                }
            } finally {
                // The temp file may already be gone after a rename. Deleting it again then does
                // nothing.
                if (downloadedFile != null) downloadedFile.delete();
                // FlagResetTask is queued on the event thread on every path through the try,
                // whether it succeeded or failed.
                EventQueue.invokeLater(new FlagResetTask(this));
                try {
                    if (lock != null) lock.release();
                } catch (Throwable throwable) {
                    throwable.printStackTrace(System.out);
                }
                try {
                    if (channel != null) channel.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace(System.out);
                }
            }
        }
    }

    // Decodes an encoded method reference and binds it to a constant call site.
    private static Object bootstrap(Object lookup, Object key, Object callType, Object data) {
        // attempt is set to 2 before any work, so any exception in decoding or lookup ends the
        // loop and reaches the BootstrapMethodError. No second pass is made.
        int attempt = 0;
        while (attempt == 0) {
            MethodHandle methodHandle;
            try {
                attempt = 2;
                int r = 0;
                int DOUBLE = 0;
                int x = 0;
                int y = 0;
                int k[] = new int[4];
                char keyChars[];
                int j = 0;
                // The key may be a char[] or a String. The cast is tried first, and if it throws,
                // j is already nonzero and the String's characters are used instead.
                while (true) {
                    if (j != 0) {
                        keyChars = ((String) key).toCharArray();
                        break;
                    }
                    try {
                        j = 2;
                        keyChars = (char[]) key;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }

                // Each int packs two key characters, with the odd-indexed one in the high 16 bits.
                // A key shorter than 8 characters throws and ends in BootstrapMethodError.
                k[0] = keyChars[1] << 16 | keyChars[0];
                k[1] = keyChars[3] << 16 | keyChars[2];
                k[2] = keyChars[5] << 16 | keyChars[4];
                k[3] = keyChars[7] << 16 | keyChars[6];
                char chars[];
                int n = 0;
                // data is read the same way as the key. A char[] is decoded in place and so is
                // changed, while a String gives a fresh copy.
                while (true) {
                    if (n != 0) {
                        chars = ((String) data).toCharArray();
                        break;
                    }
                    try {
                        n += 2;
                        chars = (char[]) data;
                    } catch (Exception e) {
                        continue;
                    }
                    break;
                }
                int length = chars.length;
                for (int i = 0; i < length; i++) {
                    // Every 8 characters, the four state values r, x, DOUBLE and y are mixed
                    // further through 48 rounds using the key ints. The state carries over from
                    // block to block, so characters must be decoded in order.
                    if (i % 8 == 0)
                        for (int b = 0; b <= 47; b++) {
                            r += x + (x << 6 ^ x >> 8) + (k[b % 4] + b);
                            x += r + (r << 6 ^ r >> 8) + (k[b % 4] + b);
                            DOUBLE += y + (y << 6 ^ y >> 8) + (k[b % 4] + b);
                            y += DOUBLE + (DOUBLE << 6 ^ DOUBLE >> 8) + (k[b % 4] + b);
                        }
                    // Each character is XORed with 16 bits taken from one of the state values,
                    // picked by its position within the block of 8. The cast to char keeps the low
                    // 16 bits.
                    switch (i % 8) {
                        case 0 : chars[i] = (char) (x >> 16 ^ chars[i]); break;
                        case 1 : chars[i] = (char) (r ^ chars[i]); break;
                        case 2 : chars[i] = (char) (y >> 16 ^ chars[i]); break;
                        case 3 : chars[i] = (char) (DOUBLE ^ chars[i]); break;
                        case 4 : chars[i] = (char) (x >> 16 ^ chars[i]); break;
                        case 5 : chars[i] = (char) (r ^ chars[i]); break;
                        case 6 : chars[i] = (char) (y >> 16 ^ chars[i]); break;
                        case 7 : chars[i] = (char) (DOUBLE ^ chars[i]); break;
                        default: break;
                    }
                }
                // Decoded layout: chars[1] is the class-name length, and the name starts at index
                // 2. The method-name length comes next, followed by the name and then the
                // descriptor. For example, chars[1] = 5 puts the name at 2–6, its length at 7 and
                // the name from 8.
                Class type = Class.forName(new String(chars, 2, chars[1]));
                switch (chars[0]) {
                    case '\u00b8':
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(type,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileUpdater.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(type,
                                new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), FileUpdater.class.getClassLoader()));
                        break;
                }
                // The handle is adapted to the call site's type. A type that cannot be converted
                // throws and ends in BootstrapMethodError.
                methodHandle = methodHandle.asType((MethodType) callType);
            } catch (Exception e) {
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        throw new BootstrapMethodError();
    }
}
