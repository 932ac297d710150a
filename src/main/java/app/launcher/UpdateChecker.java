package app.launcher;

import java.awt.EventQueue;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import com.esotericsoftware.spine.editor.launcher.Launcher;

/** Asks the licence server about the activation code and hands its answer to the event thread. */
public final class UpdateChecker extends Thread {
	final Launcher launcher;
	final AtomicBoolean cancelled;
	final String activeVersion, requestedVersion, code;
	private int connectTimeout, readTimeout;

	public UpdateChecker (Launcher launcher, String name, int connectTimeout, int readTimeout, AtomicBoolean cancelled, String code,
		String requestedVersion, String activeVersion) {
		super(name);
		this.launcher = launcher;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.cancelled = cancelled;
		this.code = code;
		this.requestedVersion = requestedVersion;
		this.activeVersion = activeVersion;
	}

	@Override
	public final void run () {
		String body = null;
		Throwable error = null;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL("https://harborpoint.example/").openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			Writer writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			writer.write("r=" + URLEncoder.encode(Integer.toString(16), "UTF-8"));
			writer.write("&c=" + URLEncoder.encode(code, "UTF-8"));
			if (requestedVersion != null) writer.write("&v=" + URLEncoder.encode(requestedVersion, "UTF-8"));
			writer.close();
			InputStream input = connection.getInputStream();
			body = new String(input.readAllBytes(), "UTF-8");
			input.close();
			connection.disconnect();
		} catch (Throwable ex) {
			error = ex;
		}
		launcher.connecting = false;
		if (cancelled.get()) return;
		if (error == null)
			EventQueue.invokeLater(new ResponseHandler(this, body));
		else {
			launcher.logConnectionError(error, "ERROR", "", "An error occured while checking the activation code", false);
			EventQueue.invokeLater(new LicenseFailureTask(this, error));
		}
	}
}
