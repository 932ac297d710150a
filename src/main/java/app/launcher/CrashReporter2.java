/*
 * Sends a single crash report from its own thread as a URL-encoded form POST to a fixed HTTPS
 * endpoint, then halts the JVM with status 1 when exitAfter is set. The constructor only stores
 * the four inputs, and all the work happens in run. run first claims the process-wide permission
 * by testing and clearing CrashReporter.reportEnabled under CrashReporter.lock, so concurrent or
 * later reporters skip the upload. The form carries the version, an optional stored info setting,
 * runtime and OS details, the message and, when present, the error's stack trace. The bootstrap
 * method builds a constant call site from an encoded class, method name and descriptor record.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

final class CrashReporter2 extends Thread {
    /**
     * Sent as field r; a null value selects the fixed fallback tag instead.
     */
    private String version;
    private String message;
    /**
     * Optional; when non-null, its full printed stack trace is sent as field m.
     */
    private Throwable error;
    /**
     * When true, run ends the JVM with Runtime.halt(1) whether the report was sent, skipped or
     * failed, and halt skips shutdown hooks.
     */
    private boolean exitAfter;

    CrashReporter2(String version, String message, Throwable error, boolean exitAfter) {
        this.version = version;
        this.message = message;
        this.error = error;
        this.exitAfter = exitAfter;
    }

    // Only the first report is sent; afterwards the process is halted if requested.
    @Override
    public final void run() {
        try {
            // Breaking out of this label skips the whole upload and goes straight to the exitAfter
            // check at the end of run.
            send: {
                // Test-and-clear under CrashReporter.lock lets just one reporter in the process
                // send. Any later one skips the upload but still halts when exitAfter is set.
                synchronized (CrashReporter.lock) {
                    if (!CrashReporter.reportEnabled) break send;
                    CrashReporter.reportEnabled = false;
                }

                URL url = new URL("https://reports.example/log.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Output must be enabled before getOutputStream is called or that call fails.
                // Caching is turned off, and the method is set before connect, where setting it is
                // still allowed.
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.connect();
                // Every value written is URL-encoded first, so the body is plain ASCII and this
                // writer's platform default charset does not change the bytes.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()), 1024);
                writer.write("r=");
                // A null version falls back to the fixed launcher tag.
                if (this.version != null) { writer.write(URLEncoder.encode(this.version, "UTF-8")); }
                else { writer.write(URLEncoder.encode("Launcher-3.8.75", "UTF-8")); }
                // Field j is added only when a launcher instance exists and the stored info
                // setting comes back non-null; otherwise the field is left out entirely.
                if (Launcher.instance != null) {
                    String info = SettingsStore.readSetting(Launcher.instance, Launcher.class, "info", null, true, true);
                    if (info != null) {
                        writer.write("&j=");
                        writer.write(URLEncoder.encode(info, "UTF-8"));
                    }
                }
                // w carries the fixed launcher version string, independent of the version field
                // sent as r.
                writer.write("&w=");
                writer.write(URLEncoder.encode("3.8.75", "UTF-8"));
                // u joins the Java version and vendor with a space and puts the VM name after a
                // newline, so "17.0.2 SomeVendor\nSomeVM" is encoded as
                // "17.0.2+SomeVendor%0ASomeVM".
                writer.write("&u=");
                writer.write(URLEncoder.encode(System.getProperty("java.version") + " " + System.getProperty("java.vendor") + "\n" + System.getProperty("java.vm.name"), "UTF-8"));
                writer.write("&k=");
                writer.write(URLEncoder.encode(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"), "UTF-8"));
                // f is the constant 16, sent as the decimal text "16".
                writer.write("&f=");
                writer.write(URLEncoder.encode(Integer.toString(16), "UTF-8"));
                writer.write("&p=");
                // message must be non-null. URLEncoder.encode throws on null, the catch below
                // takes it, and nothing is sent.
                writer.write(URLEncoder.encode(this.message, "UTF-8"));
                if (this.error != null) {
                    // The stack trace, with causes as printStackTrace prints them, is captured in
                    // memory; the StringWriter grows past its 1024-char start as needed.
                    StringWriter stackWriter = new StringWriter(1024);
                    this.error.printStackTrace(new PrintWriter(stackWriter));
                    String stackTrace = stackWriter.toString();
                    writer.write("&m=");
                    writer.write(URLEncoder.encode(stackTrace, "UTF-8"));
                }
                // Closing the writer flushes the buffered body. It has to happen before
                // getInputStream, which sends the request and waits for the response.
                writer.close();
                // The response is read to its end in 256-byte chunks and discarded; only
                // completing the exchange matters here.
                BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 256);
                byte[] buffer = new byte[256];
                while (input.read(buffer) != -1);
                input.close();
                connection.disconnect();
            }
        }
        catch (Throwable ex)
        { if (this.exitAfter) Runtime.getRuntime().halt(1); return; }

        // Reached after a sent or skipped report; any exception in the upload is dropped by the
        // catch above, which halts the same way and returns early.
        if (this.exitAfter) Runtime.getRuntime().halt(1);
    }

    // Resolves an invokedynamic call site: arg3 holds the encoded owner class, method name
    // and descriptor, decoded with a key taken from arg1.
    private static Object bootstrap(Object arg0, Object arg1, Object arg2, Object arg3) {
        char array[] = null;
        int num1 = 0, num2 = 0;
        Object obj = null;
        int state = 0;
        Exception error = null;
        // state becomes 2 at the top of the try, so this loop runs once: any exception during
        // resolution leaves the loop and ends in BootstrapMethodError.
        while (state == 0) {
            MethodHandle handle;
            try {
                state = 2;
                int a = 0, b = 0, c = 0, d = 0;
                int key[] = new int[4];
                int state2 = 0;
                Exception error1 = null;
                char keyChars[];
                // arg1 may be a char[] or a String. The cast is tried first, and a
                // ClassCastException sends the next pass to toCharArray.
                while (true) {
                    if (state2 != 0) {
                        Exception error2 = error1;
                        keyChars = ((String) arg1).toCharArray();
                        break;
                    }
                    try {
                        state2 = 2;
                        keyChars = (char[]) arg1;
                    } catch (Exception exception) {
                        error1 = exception;
                        continue;
                    }
                    break;
                }
                // The first eight key chars form four 32-bit words, low char first: chars 0x0001
                // and 0x0002 at positions 0 and 1 give key[0] = 0x00020001. A key shorter than
                // eight chars throws and ends in BootstrapMethodError.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];
                int state3 = 0;
                Exception error3 = null;
                char data[];
                // arg3 is taken the same way; a char[] is decoded in place, while a String is
                // copied by toCharArray first.
                while (true) {
                    if (state3 != 0) {
                        Exception error4 = error3;
                        data = ((String) arg3).toCharArray();
                        break;
                    }
                    try {
                        state3 += 2;
                        data = (char[]) arg3;
                    } catch (Exception exception) {
                        error3 = exception;
                        continue;
                    }
                    break;
                }
                int length = data.length;
                // At every eighth char the words a, b, c and d are stirred through 48 rounds with
                // the key, and their state carries from block to block. Each char is then XORed
                // with the high half of a or c, or the low half of b or d through the char cast.
                for (int i = 0; i < length; i++) {
                    if (i % 8 == 0)
                        for (int k = 0; k <= 47; k++) {
                            b += a + (a << 6 ^ a >> 8) + (key[k % 4] + k);
                            a += b + (b << 6 ^ b >> 8) + (key[k % 4] + k);
                            d += c + (c << 6 ^ c >> 8) + (key[k % 4] + k);
                            c += d + (d << 6 ^ d >> 8) + (key[k % 4] + k);
                        }
                    switch (i % 8) {
                        case 0:
                            data[i] = (char)(data[i] ^ a >> 16);
                            break;
                        case 1:
                            data[i] = (char)(data[i] ^ b);
                            break;
                        case 2:
                            data[i] = (char)(data[i] ^ c >> 16);
                            break;
                        case 3:
                            data[i] = (char)(data[i] ^ d);
                            break;
                        case 4:
                            data[i] = (char)(data[i] ^ a >> 16);
                            break;
                        case 5:
                            data[i] = (char)(data[i] ^ b);
                            break;
                        case 6:
                            data[i] = (char)(data[i] ^ c >> 16);
                            break;
                        case 7:
                            data[i] = (char)(data[i] ^ d);
                            break;
                        default:
                            break;
                    }
                }
                // Decoded layout: data[0] picks the lookup kind, and data[1] is the class-name
                // length n, with the name at 2..n+1. data[n+2] is the method-name length m, with
                // the name at n+3..n+m+2, and the descriptor fills the rest. For n = 5 and m = 3
                // the descriptor starts at index 11.
                Class<?> clas = Class.forName(new String(data, 2, data[1]));
                MethodHandle target;
                switch (data[0]) {
                    case '\u00b8':
                        target = ((MethodHandles.Lookup) arg0).findStatic(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CrashReporter2.class.getClassLoader()));
                        break;
                    default:
                        target = ((MethodHandles.Lookup) arg0).findVirtual(clas, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CrashReporter2.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the call site type in arg2, and the constant call
                // site binds it permanently.
                handle = target.asType((MethodType) arg2);
            } catch (Exception exception) {
                error = exception;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        Exception lastError = error;
        throw new BootstrapMethodError();
    }
}
