package com.esotericsoftware.spine.editor.launcher;

import iks.sic.Handler;
import iks.sic.SicInputStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import app.launcher.EdtInvokeTask;
import app.launcher.MaxLengthDocument;
import app.launcher.ScaleUpdateTask;
import app.launcher.CheckedLauncher;
import app.launcher.LauncherFrame;
import app.launcher.IntegrityChecker;
import app.launcher.FileUpdater;
import app.launcher.IntegrityAlert;
import app.launcher.LauncherFileInputStream;
import app.launcher.LauncherBaseFile;
import app.launcher.LauncherFile;
import app.launcher.LauncherTask;
import app.launcher.LauncherSize;
import app.launcher.EditorStarter;
import app.launcher.ColorGradient;
import app.launcher.LookAndFeelInitializer;
import app.launcher.NinePatchFrame;
import app.launcher.LicenseKeyListener;
import app.launcher.ExitOnCancelDialog;
import app.launcher.CommandLineOptions;
import app.launcher.CrashReporter;
import app.launcher.ConnectThread;
import app.launcher.LaunchZipFile;
import app.launcher.LauncherWindowRunner;
import app.launcher.UpdateChecker;
import app.launcher.SingleInstanceLock;
import app.launcher.LauncherHolder;
import app.launcher.LauncherTask2;
import app.launcher.CodeKeyListener;
import app.launcher.SslContextInstaller;
import app.launcher.RegistryAccess;
import app.launcher.SettingsStore;
import app.launcher.LauncherBindingUpper;
import app.launcher.LauncherBindingLower;
import app.launcher.LauncherButton;
import app.launcher.IntegrityMessages;
import app.launcher.TempFiles;
import app.launcher.LauncherUpdater;
import app.launcher.LaunchException;
import app.launcher.Platform;

public final class Launcher extends JPanel {
	private static final Color gradientStart = new Color(0x397fb0);
	private static final Color gradientEnd = new Color(0x296795);
	private static final ColorGradient progressGradient = new ColorGradient(gradientStart, gradientEnd);
	private static final Color barColor = new Color(0x3ea9f5);
	private static final Color markerColor = new Color(0x70befb);
	public static boolean memoryMode, essentialMode;
	public static boolean commandLineOnly;
	public static boolean libraryMode;
	public static boolean euMode;
	public static boolean clearOnStart;
	public static Launcher instance;

	/** Command line options. */
	public static CommandLineOptions options;

	public static Class serialValidatorClass;
	public static String versionString;

	public Launcher() {
		super(null);
		instance = this;
		new LauncherHolder(this).loadLibrary("spine-launcher");
		try {
			// 0x80000002 is HKEY_LOCAL_MACHINE.
			RegistryAccess.writeValue(0x80000002, "Software\\JavaSoft\\Prefs\\com\\esotericsoftware\\spine\\editor\\launcher",
				"version", "3.8.75");
		} catch (Throwable ignored) {
		}
		SettingsStore.writeSetting(false, this, Launcher.class, "version", "3.8.75", true);
		if (options.showVersion) {
			System.out.println("Spine Launcher 3.8.75");
			System.out.println("Harbor Point Inc (C) 2013-2019 | http://harborpoint.example");
			try {
				System.setProperty("os.name", RegistryAccess.readValue(0x80000002,
						"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName"));
			} catch (Throwable ignored) {
			}
			System.out.println(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
			String version = SettingsStore.readSetting(instance, Launcher.class, "cls", null, true, true);
			if (version == null) {
				System.out.println("Spine <needs update>");
				Runtime.getRuntime().halt(0);
			}
			options.runBatch = true;
		}

		// Print proxy information if proxy is detected.
		String proxyHost = System.getProperty("http.proxyHost");
		String httpPort = System.getProperty("http.proxyPort");
		if (proxyHost != null) {
			System.out.println("Proxy: " + proxyHost + ":" + httpPort);
		}

		// Disable SSL debug output.
		System.setProperty("javax.net.debug", "");

		// Verify the graphics environment.
		{
			String message = "\nPlease try temporarily disconnecting any dock or external monitor and disabling automatic graphics switching.";
			GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
			if (graphics == null) {
				logError("Invalid local graphics environment." + message, null);
			} else {
				GraphicsDevice graphicsDevice = graphics.getDefaultScreenDevice();
				if (graphicsDevice == null) {
					logError("Invalid default screen device." + message, null);
				} else {
					GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
					if (graphicsConfiguration == null) {
						logError("Invalid default screen device configuration." + message, null);
					} else {
						AffineTransform affineTransform = graphicsConfiguration.getDefaultTransform();
						if (affineTransform == null) logError("Invalid default screen device transform." + message, null);
					}
				}
			}
		}

		// Read settings.
		libraryMode = true;
		libraryMode = SettingsStore.readSetting(this, Launcher.class, "lib", "false", true, true).equals("true");
		memoryMode = SettingsStore.readSetting(this, Launcher.class, "mem", "false", true, true).equals("true");
		clearOnStart = SettingsStore.readSetting(this, Launcher.class, "clr", "false", false, false).equals("true");
		essentialMode = SettingsStore.readSetting(this, Launcher.class, "ess", "meow", false, false).equals("moo");
		commandLineOnly = SettingsStore.readSetting(this, Launcher.class, "dir", "false", true, true).equals("true");
		euMode = SettingsStore.readSetting(this, Launcher.class, "dll", "false", true, true).equals("true");

		// Set graphics.
		if (Platform.uiScale >= 2)
			background = loadImage("bg-2.png");
		else if (Platform.uiScale >= 1)
			background = loadImage("bg-1.5.png");
		else
			background = loadImage("bg-1.png");
		InputStream fontInput = null;
		try {
			fontInput = new LauncherFileInputStream(this,
					new LauncherFile(this, SingleInstanceLock.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()
							+ "/fonts/NotoSans-Regular.ttf");
			font = Font.createFont(Font.TRUETYPE_FONT, fontInput).deriveFont(Math.max(15, 14 * Platform.uiScale));
		} catch (Throwable ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				if (fontInput != null) fontInput.close();
			} catch (IOException ignored) {
			}
		}
		if (font == null) font = new Font("SansSerif", Font.PLAIN, Math.round(Math.max(15, 14 * Platform.uiScale)));
		upButton = new LauncherBaseFile(this, "up");
		overButton = new LauncherBindingUpper(this, "over");
		downButton = new SslContextInstaller(this, "down", "spineclient".toCharArray());
		progressBar = new LauncherBindingLower(this, "progress");
		cancelButton = new LauncherUpdater(this, "Cancel", 319, 283, 57, 23);
		closeButton = new ExitOnCancelDialog(this, "Close", 319, 283, 57, 23);
		okButton = new CheckedLauncher(this, "OK", 256, 283, 57, 23);
		retryButton = new LauncherTask(this, "Retry", 256, 283, 57, 23);
		setMinimumSize(new Dimension(windowWidth = Math.round(402 * Platform.uiScale), windowHeight = Math.round(402 * Platform.uiScale)));
		setPreferredSize(new LauncherSize(this, windowWidth, windowHeight));
		setMaximumSize(new Dimension(windowWidth, windowHeight));
		setSize(windowWidth, windowHeight);

		// Decode the "rdr" setting.
		try {
			for (char ltr : SettingsStore.readSetting(this, Launcher.class, "rdr", null, true, true).toCharArray())
				hardwareId += (char) (((ltr - 65 + 34) ^ 43) + 48);
		} catch (Throwable ignored) {
			hardwareId = "0";
		}

		// Layout code entry.
		Font monoFont = new Font("Monospaced", Font.PLAIN, font.getSize());
		codeField.setVisible(false);
		codeField.setFont(monoFont);
		LookAndFeel laf = UIManager.getLookAndFeel();
		boolean nimbus = laf != null && laf.getClass().getSimpleName().contains("Nimbus");
		if (nimbus) {
			codeField.setCaretColor(Color.black);
			codeField.setForeground(Color.black);
			codeField.setBackground(Color.white);
		} else {
			codeField.setCaretColor(Color.white);
			codeField.setForeground(Color.white);
			codeField.setBackground(Color.decode("#585858"));
		}
		codeField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1, Color.decode("#6e6e6e")),
				BorderFactory.createEmptyBorder(3, 4, 3, 4)));
		Dimension preferredSize;
		try {
			preferredSize = codeField.getPreferredSize();
		} catch (Throwable ignored) {
			preferredSize = new Dimension(426, 37);
		}
		codeField.setBounds(scaleX(199 + 2) - preferredSize.width / 2, scaleY(244 + 24) - preferredSize.height, preferredSize.width + 1,
				preferredSize.height);
		add(codeField);
		codeField.setDocument(new MaxLengthDocument(this));
		codeField.getDocument().addDocumentListener(new LicenseKeyListener(this));
		codeField.addKeyListener(new CodeKeyListener(this));

		// Install the activation code and exit.
		if (options.installCode != null) {
			libraryMode = true;
			SettingsStore.writeSetting(true, this, Launcher.class, "info", options.installCode, true);
			System.out.println("Activation code installed.");
			Runtime.getRuntime().halt(0);
		}

		// Read the activation code.
		String info = null;
		if (options.runBatch) info = options.activationCode;
		if (info == null) info = SettingsStore.readSetting(this, Launcher.class, "info", null, true, true);
		if (info == null) {
			try {
				info = RegistryAccess
						.readValue(0x80000002, "Software\\JavaSoft\\Prefs\\com\\esotericsoftware\\spine", "msvcrt");
			} catch (Throwable ignored) {
				info = "";
			}
		}

		// Prompt for the activation code on the command line.
		if (options.runBatch && (info == null || info.trim().length() == 0)) {
			System.out.print("Enter activation code: ");
			Scanner scanner = new Scanner(System.in);
			info = scanner.nextLine();
			if (info == null || info.trim().length() == 0) Runtime.getRuntime().halt(1);
		}

		codeField.setText(info == null ? "" : info.toLowerCase());
		try {
			RegistryAccess.deleteValue(0x80000002, "Software\\JavaSoft\\Prefs\\com\\esotericsoftware\\spine", "msvcrt");
		} catch (Throwable ignored) {
		}

		// Select the requested version.
		if (options.updateVersion != null) {
			if (options.updateVersion.trim().equalsIgnoreCase("latest")) {
				requestedVersion = null;
				installedVersion = null;
			} else {
				pinned = true;
				requestedVersion = options.updateVersion.trim();
				installedVersion = requestedVersion;
				if (verifyInstall(false, codeField.getText())) activeVersion = installedVersion;
			}
		} else {
			requestedVersion = Platform.readVersion();
			installedVersion = requestedVersion;
			if (verifyInstall(false, codeField.getText())) activeVersion = installedVersion;
		}

		if (installedVersion == null) installedVersion = SettingsStore.readSetting(this, Launcher.class, "cls", null, true, true);

		// Verify installed update.
		verifyInstall(false, codeField.getText());

		// Implement logout flag.
		if (options.logout && !libraryMode) {
			clearInstall();
			Platform.getDataFile("version.txt", false).delete();
			requestedVersion = null;
			SettingsStore.writeSetting(true, this, Launcher.class, "info", null, true);
			System.out.println("Logout complete.");
			Runtime.getRuntime().halt(0);
		}

		// Print the operating system and verify the Java runtime.
		if (!options.showVersion) {
			try {
				System.setProperty("os.name", RegistryAccess.readValue(0x80000002,
						"SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName"));
			} catch (Throwable ignored) {
			}
			String osInfo = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
			System.out.println(osInfo);
			if (!System.getProperty("java.vendor").equals("Harbor Point Inc")) {
				logError("Please use the Java runtime bundled with Spine.", null);
				logError(System.getProperty("java.vendor") + " " + System.getProperty("java.vm.name"), null);
			}
		}

		// Check download required.
		if (!options.runBatch && downloadSize != Integer.parseInt("2048")) {
			System.out.println("Download required. (" + downloadSize + ")");
			downloadNeeded = true;
		}

		if (options.force) {
			String deleteVersion = installedVersion;
			clearInstall();
			if (deleteVersion != null && Platform.getUpdatesFile(deleteVersion).exists()) {
				logWarning("Unable to delete update file: " + deleteVersion);
			}
			downloadNeeded = true;
		}

		if (!options.runBatch) {
			try {
				frame = new LauncherFrame(this, "Spine");
			} catch (Throwable ex) {
				if (Platform.isMac && Platform.hasCause(ex, NullPointerException.class)) {
					showFatalError("Unable to create window:", new RuntimeException(
							"Unable to create window. Please try resetting your PRAM and NVRAM: shutdown your Mac, then restart while holding option+command+P+R.",
							ex), "Error creating window",
							"Unable to create window. Please try resetting your PRAM and NVRAM:\nShutdown your Mac, then restart while holding option + command + P + R.");
				} else
					throw sneakyThrow(ex);
			}

			ArrayList<Image> icons = new ArrayList<Image>();
			icons.add(loadImage("icon128.png"));
			icons.add(loadImage("icon32.png"));
			icons.add(loadImage("icon16.png"));
			frame.setIconImages(icons);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setUndecorated(true);
			frame.setResizable(false);
			frame.getContentPane().add(this);
			frame.pack();

			Dimension frameSize = getSize();
			Dimension panelSize = frame.getContentPane().getSize();
			widthPadding = frameSize.width - panelSize.width;
			heightPadding = frameSize.height - panelSize.height;
			if (frameSize.width < windowWidth || frameSize.height < windowHeight || panelSize.width < windowWidth || panelSize.height < windowHeight)
				frame.setSize(windowWidth, windowHeight);
			try {
				frame.setLocationRelativeTo(null);
			} catch (Throwable ignored) {
			}
		}

		if (downloadSize != Integer.parseInt("2048") && !options.runBatch) clearInstall();

		checkIntegrity();

		// Begin.
		setStatus(null, null, "Initializing...");
		startProgress();
		new IntegrityChecker(this).start();
		EventQueue.invokeLater(new LauncherWindowRunner(this));
	}

	@Override
	protected final void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

		// Background.
		g2d.drawImage(background, scaleX(0), scaleY(0), scaleX(402), scaleY(402), null);
		if (font != null) g2d.setFont(font);

		if (fontMetrics == null) {
			fontMetrics = g2d.getFontMetrics();
			ascent = fontMetrics.getAscent();
			gap = scaleY(8);
			bottomHeight = scaleY(86);
			bottomTop = windowHeight - 1 - bottomHeight;
		}
		Color gray = Color.LIGHT_GRAY, white = Color.WHITE;

		// Attribution.
		g2d.setColor(gray);
		float spacingFactor = .6f;
		int yPaddingApprox = Math.round(gap * spacingFactor);
		int bottomY = bottomTop + ascent + bottomHeight / 2 - ((ascent << 1) + yPaddingApprox) / 2;
		int x = scaleX(78);
		g2d.drawString("Harbor Point Inc", x, bottomY);
		g2d.drawString("Copyright \u00a9 2013-2019. All rights reserved.", x, bottomY + yPaddingApprox + ascent);

		// Buttons.
		if (buttonsShown) {
			retryButton.enabled = retryEnabled;
			okButton.enabled = okEnabled;
			cancelButton.enabled = cancelMode;
			closeButton.enabled = !cancelMode;
		} else {
			retryButton.enabled = okButton.enabled = cancelButton.enabled = closeButton.enabled = false;
		}
		retryButton.draw(g2d);
		okButton.draw(g2d);
		cancelButton.draw(g2d);
		closeButton.draw(g2d);

		if (loading) {
			// Progress bar.
			int barX = scaleX(27);
			int barY = scaleY(264);
			int barWidth = scaleX(402 - 54);
			int barHeight = scaleY(3);
			progressBar.drawFrame(g2d, barX - 1, barY - 1, barWidth + 2, barHeight + 2);
			boolean animating = this.animating;
			float progress = this.progress;
			if (animating || progress != 1) {
				float time = 1 - (animationTime * .7f - .45f) % 1;
				if (time < .5f)
					time = time / .5f;
				else
					time = Platform.easeInSine(0, 1, 1 - (time - .5f) / .5f);
				g2d.setColor(progressGradient.colors.get((int) (Platform.easeOutSine(0, 1, time) * 255 + .5f)));
			} else
				g2d.setColor(barColor);
			if (animating) {
				g2d.fillRect(barX, barY, barWidth, barHeight);
			} else {
				if (loadStarted) {
					displayedProgress = progress;
				} else {
					displayedProgress = Platform.smoothDamp(displayedProgress, progress, .05f, 4, progress > .99f ? .05f : .25f,
							1f / (options.runBatch ? 15 : 60));
				}
				g2d.fillRect(barX, barY, (int) (barWidth * displayedProgress), barHeight);
				g2d.setColor(barColor);
				g2d.fillRect(barX + (int) (barWidth * displayedProgress) - 1, barY, 1, barHeight);
			}
			// Progress bar marker.
			if (animating || progress != 1) {
				float time = animationTime * .7f + 1;
				time = time % 1;
				if (animationMode == 1) {
					if (animating) {
						int step = (int) (animationTime * .7f + 1);
						if (step % 2 == 0) time = 1 - time;
					} else
						time = 1 - time;
				}
				float eased = Platform.easeInOutQuart(0, 1, time);
				float factor = (float) barWidth / 3 * (animating ? time : displayedProgress);
				int markerWidth = (int) (factor * (eased < .5f ? eased / .5f : 1 - (eased - .5f) / .5f));
				factor = animating ? 1 : displayedProgress;
				int markerX = (int) (barWidth * factor * eased - (int) (markerWidth * .34f));
				if (markerWidth == 0 && markerX > 0 && markerX < (int) (barWidth * factor - 1)) markerWidth = 1;
				g2d.setColor(markerColor);
				g2d.fillRect(barX + markerX, barY, markerWidth, barHeight);
			}
		}

		int y = scaleY(244 + textOffset);

		// Text.
		if (titleText != null) {
			g2d.setColor(gray);
			int textWidth = fontMetrics.stringWidth(titleText);
			g2d.drawString(titleText, (windowWidth - textWidth) / 2, y - (gap + ascent) * 3);
		}
		g2d.setColor(white);
		if (line1Text != null) {
			int textWidth = fontMetrics.stringWidth(line1Text);
			g2d.drawString(line1Text, (windowWidth - textWidth) / 2, y - (gap + ascent) * 2);
		}
		if (line2Text != null) {
			int textWidth = fontMetrics.stringWidth(line2Text);
			g2d.drawString(line2Text, (windowWidth - textWidth) / 2, y - (gap + ascent));
		}

		// Status text.
		g2d.setColor(loading ? gray : white);
		int textWidth;
		if (statusText.indexOf('%') != -1 && statusText.contains("Loading"))
			textWidth = fontMetrics.stringWidth(statusText.replaceAll("[0-9]+\\%$", "") + "99%"); // Don't calc text width based on %.
		else
			textWidth = fontMetrics.stringWidth(statusText);
		g2d.drawString(statusText, (windowWidth - textWidth) / 2, y);
	}

	public final int scaleX(float value) {
		return Math.round(value * Platform.uiScale);
	}

	public final int scaleY(float value) {
		return Math.round(value * Platform.uiScale);
	}

	public final boolean verifyInstall(boolean throwing, String code) {
		String version = installedVersion;
		if (version == null) return false;
		File file = Platform.getUpdatesFile(version);
		ByteBuffer buffer = ByteBuffer.allocateDirect(512);
		if (!file.exists() || file.length() == 0) {
			clearInstall();
			return false;
		}
		if (!throwing && version.equals("reinstall")) {
			clearInstall();
			return false;
		}
		ZipFile zip = null;
		try {
			StringBuilder sb = new StringBuilder(256);
			char[] chars = new char[256];
			zip = new LaunchZipFile(this, file, version, buffer);
			ZipEntry editorClass = zip.getEntry("com/esotericsoftware/spine/editor/Editor.class");
			if (editorClass == null) {
				clearInstall();
				return false;
			}
			if (options.trial) return true;
			try {
				ZipEntry entry = zip.getEntry("lll.class");
				InputStream input = zip.getInputStream(entry);
				try {
					InputStreamReader reader = new InputStreamReader(input);
					int charsRead;
					while ((charsRead = reader.read(chars)) != -1)
						sb.append(chars, 0, charsRead);
					reader.close();
				} finally {
					try {
						input.close();
					} catch (Throwable ignored) {
					}
				}
			} finally {
				try {
					zip.close();
				} catch (Throwable ignored) {
				}
			}

			char[] charMap = ("gRQ@4\\Fh#2>wlG!*Y< 5B7Axy}3+:~_p]TadX)n1z6EoZuc^O,J`q\n|I/P.?8$(%;fij[M\"{=0LtVe-9UDbkCHs'SNvrKWm")
					.toCharArray();
			StringBuilder input = sb;
			sb = new StringBuilder(2048);
			for (char ch : input.toString().toCharArray()) {
				if (ch == '&') {
					sb.append('\n');
					continue;
				}
				for (int j = 0; j < charMap.length; j++)
					if (ch == charMap[j]) {
						sb.append((char) (j + 32));
						break;
					}
			}

			String[] lineArray = sb.toString().split("\n");
			// The outcome of this check is not used.
			if (lineArray.length == 3 && Long.valueOf(lineArray[2].substring(32 + 2), 16) == (readLongAt(buffer, buffer.get(259) & 0xFF)
					| (long) (buffer.get((buffer.get(259) & 0xFF) + 453) & 0xFF) << 40
					| (buffer.get((buffer.get(259) & 0xFF) + 288) & 0xFF) << 16
					| (long) buffer.get((buffer.get(259) & 0xFF) + 327) << 56
					| (buffer.get((buffer.get(259) & 0xFF) + 403) & 0xFF) << 8
					| (long) (buffer.get((buffer.get(259) & 0xFF) + 277) & 0xFF) << 24
					| (long) (buffer.get((buffer.get(259) & 0xFF) + 399) & 0xFF) << 48
					| buffer.get((buffer.get(259) & 0xFF) + 269) & 0xFF)
					&& buffer.get(buffer.get(267) & 0xFF) == 101 && !lineArray[2].substring(2, 32 + 2).equalsIgnoreCase(code)) {
			}

			licensee = lineArray[0];
			licenseEmail = lineArray[1];
			return true;
		} catch (Throwable ignored) {
		} finally {
			if (zip != null) try {
				zip.close();
			} catch (Throwable ignored) {
			}
		}
		clearInstall();
		return false;
	}

	public final long readLongAt(ByteBuffer b, int offset) {
		long result = (long) (b.get(offset + 323) & 0xFF) << 32;
		return result;
	}

	public final void clearInstall() {
		SettingsStore.writeSetting(true, this, Launcher.class, "cls", null, false);

		// Delete the installed update file.
		String version = installedVersion;
		if (version != null && (version.startsWith("1.8.") || version.startsWith("1.9.") || !version.startsWith("1."))) {
			deleteRecursive(Platform.getUpdatesFile(version));
		}
		installedVersion = null;
		licensee = null;
		licenseEmail = null;
		activeVersion = null;
	}

	public native long zeroFill(long destBp, ByteBuffer buffer);

	public static boolean deleteRecursive(File path) {
		deleteContents(path);
		return path.delete();
	}

	private static void deleteContents(File path) {
		if (!path.exists()) return;
		File[] items = path.listFiles();
		if (items != null) {
			for (int i = 0, n = items.length; i < n; i++) {
				File file = items[i];
				if (file.isDirectory()) {
					deleteRecursive(file);
				} else {
					file.delete();
				}
			}
		}
	}

	public String hardwareId = "";

	private int windowWidth, windowHeight;
	public JFrame frame;
	private Image background;
	public JTextField codeField;
	private LauncherButton cancelButton, okButton, retryButton, closeButton;
	public boolean okEnabled, retryEnabled;

	public boolean loading, cancelMode;
	public boolean buttonsShown = true;
	public volatile String loadMessage;

	private boolean firstAttempt = true;
	public volatile boolean animating, connecting;
	/** Loading progress. */
	public volatile float progress;
	private boolean forward = true;
	/** Progress shown by the bar, eased toward {@link #progress}. */
	private float displayedProgress;
	private boolean loadStarted;

	public boolean spare;

	/** Time used to animate the progress bar. */
	public float animationTime;
	public int animationMode = 1;

	private String titleText, line1Text, line2Text;
	public String statusText;

	// Version info:
	public volatile String licensee, licenseEmail, installedVersion;
	/** Null indicates the latest release should be installed. */
	private volatile String requestedVersion;
	public boolean pinned;
	public volatile String activeVersion;
	public final Timer timer = new Timer("LauncherTimer", true);
	public boolean stopped;
	private TimerTask timerTask;
	public boolean downloadNeeded;

	public volatile AtomicBoolean cancelFlag;

	private Font font;
	public NinePatchFrame upButton, overButton, downButton;
	private NinePatchFrame progressBar;
	public FontMetrics fontMetrics;
	public int ascent;
	private int gap, bottomHeight, bottomTop;
	public int widthPadding, heightPadding;
	private int textOffset;
	public long downloadSize;
	public long C_7;

	public static void copyFile(File in, FileChannel outChannel) {
		if (in == null) throw new IllegalArgumentException("in cannot be null.");

		if (outChannel == null) throw new IllegalArgumentException("outChannel cannot be null.");

		FileChannel inChannel = null;
		try {
			inChannel = new FileInputStream(in).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		} finally {
			try {
				if (inChannel != null) inChannel.close();
			} catch (Throwable ignored) {
			}
			try {
				if (outChannel != null) outChannel.close();
			} catch (Throwable ignored) {
			}
		}
	}

	public static void logInfo(String string) {
		System.out.println(string);
	}

	public static void logWarning(String string) {
		System.out.println("WARNING: " + string);
	}

	public static void logMessage(String error) {
		logError(error, null);
	}

	public static void logError(String error, Throwable ex) {
		System.out.println("ERROR: " + error);
		if (ex != null) ex.printStackTrace(System.out);
	}

	public static boolean validateSerial(String serialNumber) {
		try {
			if (serialValidatorClass == null) return false;
			Method method = serialValidatorClass.getMethod("validateSerial", String.class);
			return (Boolean) method.invoke(null, serialNumber);
		} catch (Throwable ex) {
			ex.printStackTrace(System.out);
		}
		return false;
	}

	public final void cancelTask() {
		synchronized (timer) {
			if (stopped) return;
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}
	}

	public final void scheduleTask(Runnable runnable, int delay, int period) {
		synchronized (timer) {
			if (stopped) return;
			cancelTask();
			timerTask = new EdtInvokeTask(this, runnable);
			if (period != 0)
				timer.schedule(timerTask, delay, period);
			else
				timer.schedule(timerTask, delay);
		}
	}

	public final void setStatus(String line1, String line2, String status) {
		setStatusText(line1, line2, status, 0);
	}

	public final void setStatusText(String line1, String line2, String status, int textOffset) {
		if (status == null) throw new IllegalArgumentException("status cannot be null.");
		if (line1 != null || line2 != null) {
			titleText = null;
			line1Text = line1;
			line2Text = line2;
		} else if (licensee != null && licenseEmail != null) {
			titleText = "Licensed to:";
			line1Text = licensee;
			line2Text = options.hideEmail ? null : licenseEmail;
		} else {
			titleText = null;
			line1Text = null;
			line2Text = null;
		}
		statusText = status;

		this.textOffset = textOffset;
	}

	public final void showCodeEntry(boolean showEntry, boolean showRetry) {
		clearInstall();
		cancelTask();
		licensee = null;
		licenseEmail = null;

		codeField.setVisible(showEntry);
		if (showEntry) textOffset = -(scaleY(244) - codeField.getY()) - 15;

		loading = false;
		if (showRetry) {
			retryEnabled = codeField.getText().length() == 32;
			okEnabled = false;
		} else {
			okEnabled = codeField.getText().length() == 32;
			retryEnabled = false;
		}
		repaint();
	}

	public final void startProgress() {
		codeField.setVisible(false);
		okEnabled = retryEnabled = false;
		loading = true;
		if (!animating) {
			progress = 0;
			forward = true;
		}
		animating = true;
		float fps = options.runBatch ? 15 : 60;
		scheduleTask(new ScaleUpdateTask(this, fps), 0, (int) (1 / fps * 1000));
	}

	public final void updateAnimation(float fps) {
		if (animating) progress += 1 / fps;
		float prevStep = animationTime * .7f;
		animationTime += 1 / fps * (forward ? 1.6f : .8f);
		float step = animationTime * .7f;
		int modulo = forward ? 3 : 1;
		if (prevStep - prevStep % modulo != step - step % modulo) forward = !forward;
	}

	public final void submitCode() {
		if (codeField.getText().length() != 32) {
			setStatus(null, null, "Please enter your activation code:");
			showCodeEntry(true, false);
			return;
		}

		checkIntegrity();

		float timeoutScale = 1;
		connecting = false;
		String message;
		String activeVersion = this.activeVersion;
		if (activeVersion != null) {
			if (options.runBatch && System.currentTimeMillis() - (Long.parseLong(hardwareId) + 1023481L) < 1000L * 60 * 60 * 24 * 8) {
				startLoad(activeVersion, null, 0);
				return;
			}
			message = "Loading: " + formatVersion(installedVersion) + "...";
			timeoutScale = 0.2f;
			cancelMode = true;
		} else if (installedVersion != null) {
			message = "Checking for updates...";
			timeoutScale = 0.3f;
			cancelMode = true;
		} else {
			message = "Connecting to: harborpoint.example:443";
			cancelMode = false;
		}

		if (firstAttempt) {
			firstAttempt = false;
			connecting = true;
			cancelMode = false;
			setStatus(null, null, "Initializing...");
			new ConnectThread(this, "Connecting", message).start();
		} else
			setStatus(null, null, message);

		startProgress();

		int connectTimeout = options.noTimeout ? 0 : (int) (45000 * timeoutScale);
		int readTimeout = options.noTimeout ? 0 : (int) (45000 * timeoutScale);
		AtomicBoolean cancelFlag = new AtomicBoolean();
		if (cancelMode) this.cancelFlag = cancelFlag;

		new UpdateChecker(this, "Update", connectTimeout, readTimeout, cancelFlag, codeField.getText(), requestedVersion, activeVersion)
				.start();
	}

	public final void startDownload(String updateVersion, String downloadUrl) {
		checkIntegrity();
		cancelMode = installedVersion != null;
		String version = formatVersion(updateVersion);
		String message = cancelMode ? "Updating to: " + version : "Downloading: " + version;
		System.out.println(message);
		setStatus(null, null, message);
		if (!animating) startProgress();

		int connectTimeout = options.noTimeout ? 0 : 45000;
		int readTimeout = options.noTimeout ? 0 : 45000;
		new FileUpdater(this, "Download", updateVersion, codeField.getText(), downloadUrl, connectTimeout, readTimeout, message).start();
	}

	public final void logConnectionError(Throwable ex, String prefix, String serverSuffix, String description, boolean eu) {
		String message = ex.getMessage() == null ? "" : ex.getMessage().trim();
		if (Platform.hasCause(ex, UnknownHostException.class)) {
			if (message.isEmpty())
				System.out.println(prefix + ": Unable to reach the server" + (eu ? " (EU)" : "") + serverSuffix + ".");
			else
				System.out.println(prefix + ": Unable to reach the server" + (eu ? " (EU)" : "") + serverSuffix + ": " + message);
		} else if (Platform.hasCause(ex, ConnectException.class) && message.contains("Connection timed out")) {
			System.out.println(prefix + ": Connecting to the server" + (eu ? " (EU)" : "") + serverSuffix + " has timed out.");
		} else if (Platform.hasCause(ex, SocketException.class) && message.contains("Connection reset")) {
			System.out.println(prefix + ": The connection to the server" + (eu ? " (EU)" : "") + serverSuffix + " was reset.");
		} else if (Platform.hasCause(ex, SocketTimeoutException.class)) {
			System.out.println(prefix + ": Reading from the server" + (eu ? " (EU)" : "") + serverSuffix + " has timed out.");
		} else if (message.contains("Error downloading update, invalid response: ")) {
			System.out.println(prefix + ": The server" + (eu ? " (EU)" : "") + " returned an invalid response:");
			ex.printStackTrace(System.out);
		} else {
			System.out.println(prefix + ": " + description + (eu ? " (EU)" : "") + ":");
			ex.printStackTrace(System.out);
		}
	}

	private static long detectVirtualMachine() {
		long result = 0;
		if (System.getProperty("os.name").contains("Linux")) {
			result |= detectVirtualMachineFiles("/proc/modules", 63, "vboxguest", "vboxsf", "vboxvideo", "vmblock", "vmhgfs", "vmmemctl",
					"vmxnet", "vmxnet3", "vmblock", "vmsync", "vmci", "vsock", "vmw_balloon");
			String[] virtualDisks = {"VBOX HARDDISK", "VBOX CD-ROM", "Vendor: VMware", "VMware Virtual IDE CDROM Drive"};
			result |= detectVirtualMachineFiles("/proc/scsi/scsi", 62, virtualDisks);
			try {
				for (File file : new File("/proc/ide").listFiles()) {
					if (file.getPath().startsWith("hd")) {
						String model = Platform.readFile(new File(file, "model"));
						for (String virtualDisk : virtualDisks)
							if (model.contains(virtualDisk)) result |= (1L << 61);
					}
				}
			} catch (Throwable ignored) {
			}
		}
		return result;
	}

	private static long detectVirtualMachineFiles(String file, int bit, String... finds) {
		long result = 0;
		try {
			String content = Platform.readFile(new File(file));
			for (String find : finds)
				if (content.contains(find)) result |= (1L << bit);
		} catch (Throwable ignored) {
		}
		return result;
	}

	public final String formatVersion(String version) {
		if (version == null || version.length() == 0) return "";
		return "Spine " + version + (options.trial ? " Trial" : "");
	}

	public final void startLoad(String activeVersion, String licenseUrl, long fileSize) {
		if (activeVersion == null) throw new IllegalArgumentException("Version cannot be null.");
		if (EventQueue.isDispatchThread()) {
			loadUpdate(activeVersion, licenseUrl, fileSize);
		} else
			EventQueue.invokeLater(new LauncherTask2(this, activeVersion, licenseUrl, fileSize));
	}

	public final void loadUpdate(String activeVersion, String licenseUrl, long fileSize) {
		if (loadStarted) return;

		if (commandLineOnly && !options.runBatch) {
			setStatusText(null, "Sorry, this activation code may only be used", "for command line exports.", scaleY(-10));
			showCodeEntry(true, true);
			return;
		}

		// Verify the update file.
		File file = Platform.getUpdatesFile(activeVersion);
		if (fileSize == 0) fileSize = file.length();
		validateUpdateFile("Unable to start:", null, file, fileSize);
		if (!verifyInstall(true, codeField.getText()))
			showFatalError("Update file is invalid. Was it modified by another process?", null, "Invalid update file",
					"The update file was invalid.\nPlease disable any antivirus or anti-malware and try again.");

		loadStarted = true;
		checkIntegrity();

		String message = loadMessage;
		if (message != null) System.out.println(message);

		// Start loading process.
		String version = formatVersion(activeVersion);
		message = (message != null ? message + " " : "") + "Loading: " + version + "... ";
		setStatus(null, null, message);

		cancelMode = false;
		animating = false;
		progress = 0;
		animationTime = 0;
		forward = true;

		long startTime = System.currentTimeMillis();
		scheduleTask(new EditorStarter(this, activeVersion, startTime, message, version, file, licenseUrl, fileSize), 0, 16);
	}

	public final void validateUpdateFile(String errorPrefix, Throwable exception, File jarFile, long expectedFileBytes) {
		if (!jarFile.exists()) {
			logError(errorPrefix, null);
			showFatalError("The update file was deleted by another process.", exception, "Invalid update file",
					"The update file was deleted by another process." + "\n"
							+ "Please disable any antivirus or anti-malware and try again.");
		}

		if (expectedFileBytes != jarFile.length()) {
			logError(errorPrefix, null);
			clearInstall();
			showFatalError("The update file was modified by another process.", exception, "Invalid update file",
					"The update file was modified by another process." + "\n" + "Please disable any antivirus or anti-malware and try again.");
		}
		if (jarFile.length() == 0) {
			logError(errorPrefix, null);
			clearInstall();
			showFatalError("The update file is empty. Was it modified by another process?", exception, "Invalid update file",
					"The update file is empty. Was it modified by another process?"
							+ "\n"
							+ "Please disable any antivirus or anti-malware and try again.");
		}
		if (Platform.hasCause(exception, UnsupportedClassVersionError.class)) {
			logError(errorPrefix, null);
			showFatalError("The Spine launcher is out of date. Please reinstall Spine.", exception, "Reinstall required",
					"Your Spine launcher is out of date." + "\n" + "Please reinstall Spine.");
		}
		if (Platform.hasCause(exception, ZipException.class) || Platform.hasCause(exception, NoClassDefFoundError.class)) {
			logError(errorPrefix, null);
			clearInstall();
			showFatalError("Error reading update file. Was it modified by another process?", exception, "Update error",
					"An error occured reading the update file." + "\n" + "Please disable any antivirus or anti-malware and try again.");
		}
		if (Platform.hasCause(exception, LaunchException.class)) {
			logError(errorPrefix, null);
			showFatalError("Unable to write a temporary file. User folder has wrong permissions?", exception, "Temp file error",
					"Spine is unable to write a temporary file." + "\n" + "Does your user folder have correct permissions?");
		}
	}

	private void showFatalError(String errorText, Throwable exception, String title, String message) {
		logError(errorText, null);
		if (exception != null) exception.printStackTrace(System.out);
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
		Runtime.getRuntime().halt(1);
	}

	public final Image loadImage(String filename) {
		URL url = resourceUrl(getClass(), "/tzax/" + filename);
		if (url == null) throw new RuntimeException("Image not found: " + filename);
		return new ImageIcon(url).getImage();
	}

	/** Verifies that the alphabet built from character codes matches the expected text. */
	private static void checkIntegrity() {
		StringBuilder builder = new StringBuilder();
		int[] codes = {97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
				119, 120, 121, 122, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
				90, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 46};
		for (int code : codes)
			builder.append((char) code);
		if (!builder.toString().equals("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.")) {
			System.out.println(IntegrityMessages.errorMessage);
			if (options.runBatch) Runtime.getRuntime().halt(1);
			EventQueue.invokeLater(new IntegrityAlert());
		}
	}

	public static void main(String[] args) throws IOException {
		checkIntegrity();
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("sun.java2d.d3d", "false");
		System.setProperty("sun.java2d.opengl", "false");
		System.setProperty("sun.java2d.noddraw", "true");
		System.setProperty("sun.java2d.uiScale", "1");

		// Disable illegal access log output on Java 9+.
		try {
			Class logger = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field logField = logger.getDeclaredField("logger");
			Class unsafeClass = Class.forName("sun.misc.Unsafe");
			Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Object unsafe = theUnsafe.get(null);
			Method staticFieldOffset = unsafeClass.getMethod("staticFieldOffset", Field.class);
			Long logFieldOffset = (Long) staticFieldOffset.invoke(unsafe, logField);
			Method putObjectVolatile = unsafeClass.getMethod("putObjectVolatile", Object.class, long.class, Object.class);
			putObjectVolatile.invoke(unsafe, logger, logFieldOffset, null);
		} catch (Throwable ignored) {
		}

		for (String arg : args) {
			if (arg.equals("--check")) {
				Scanner scanner = new Scanner(openResourceStream(ColorGradient.class, "/tzax/key")).useDelimiter("\\A");
				String key = scanner.hasNext() ? scanner.next() : "";
				if (!key.endsWith("-----END RSA PRIVATE KEY-----")) throw new RuntimeException();
				InputStream inputStream = openResourceStream(TempFiles.class, "/tzax/bg-1.png");
				if (inputStream.read() != 0x89 || inputStream.read() != 0x50 || inputStream.read() != 0x4e || inputStream.read() != 0x47)
					throw new RuntimeException();
				return;
			}
		}

		options = new CommandLineOptions(args);
		if (options.projectPath != null) {
			SingleInstanceLock.forwardOrLock(options.projectPath);
			SingleInstanceLock.releaseLock();
		}

		boolean plausibleJvm = false;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(System.getProperty("java.home"), "lib/jvm.cfg")), 1200);
			for (int i = 0; i < 20; i++)
				reader.readLine(); // Skip the first 20 lines.
			plausibleJvm = reader.readLine().endsWith("  ");
			plausibleJvm = plausibleJvm && (Platform.isLinux || System.getProperty("SpineJava") != null);
			reader.close();
		} catch (Throwable ignored) {
		}

		if (plausibleJvm)
			System.setProperty("java.vendor", "Harbor Point Inc");
		else {
			logError("Please use the Java runtime bundled with Spine.", null);
			Runtime.getRuntime().halt(1);
		}

		if (!options.showVersion) CrashReporter.setupLogging();

		if (System.getProperty("os.name").contains("Windows") && System.getProperty("os.arch").equals("amd64")) {
			System.out.println("Java " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
			System.out.println(System.getProperty("java.vm.name"));
			logError("64-bit Java detected.", null);
			logError("32-bit Java is required.", null);
			Runtime.getRuntime().halt(1);
		}

		// Query the default screen transform.
		GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice graphicsDevice = graphics.getDefaultScreenDevice();
		GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
		AffineTransform affineTransform = graphicsConfiguration.getDefaultTransform();

		EventQueue.invokeLater(new LookAndFeelInitializer());
	}

	public static String setLookAndFeel(String lookAndFeel) {
		try {
			UIManager.setLookAndFeel(lookAndFeel);
			new JTextField("test"); // Verify components can be created with this look and feel.
			return lookAndFeel;
		} catch (Throwable ignored) {
		}
		return null;
	}

	public static long isVirtualMachine() {
		return detectVirtualMachine();
	}

	static InputStream openResourceStream(Class type, String resource) throws IOException {
		return new SicInputStream(type.getResourceAsStream(resource));
	}

	static URL resourceUrl(Class type, String resource) {
		registerUrlHandler();
		URL url = type.getResource(resource);
		if (url == null) return null;
		try {
			return new URL(null, "sic:" + url.toString(), new Handler());
		} catch (MalformedURLException ex) {
			throw sneakyThrow(ex);
		}
	}

	private static void registerUrlHandler() {
		if (System.getProperty("java.protocol.handler.pkgs") == null) {
			System.setProperty("java.protocol.handler.pkgs", "iks");
		} else if (!System.getProperty("java.protocol.handler.pkgs").contains("iks")) {
			System.setProperty("java.protocol.handler.pkgs", System.getProperty("java.protocol.handler.pkgs") + "|" + "iks");
		}
	}

	/** Decodes the target class, method name and descriptor from the data and links a call site to that method. */
	private static Object bootstrapLink(Object lookup, Object keyStr, Object type, Object dataStr) {
		try {
			char[] key = keyStr instanceof char[] ? (char[]) keyStr : ((String) keyStr).toCharArray();
			int[] k = new int[4];
			k[0] = key[1] << 16 | key[0];
			k[1] = key[3] << 16 | key[2];
			k[2] = key[5] << 16 | key[4];
			k[3] = key[7] << 16 | key[6];

			char[] bytes = dataStr instanceof char[] ? (char[]) dataStr : ((String) dataStr).toCharArray();

			int a = 0, b = 0, c = 0, d = 0;
			for (int i = 0; i < bytes.length; i++) {
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						b += a + (a << 6 ^ a >> 8) + (k[j % 4] + j);
						a += b + (b << 6 ^ b >> 8) + (k[j % 4] + j);
						d += c + (c << 6 ^ c >> 8) + (k[j % 4] + j);
						c += d + (d << 6 ^ d >> 8) + (k[j % 4] + j);
					}
				}
				switch (i % 8) {
					case 0:
						bytes[i] = (char) (a >> 16 ^ bytes[i]);
						break;
					case 1:
						bytes[i] = (char) (b ^ bytes[i]);
						break;
					case 2:
						bytes[i] = (char) (c >> 16 ^ bytes[i]);
						break;
					case 3:
						bytes[i] = (char) (d ^ bytes[i]);
						break;
					case 4:
						bytes[i] = (char) (a >> 16 ^ bytes[i]);
						break;
					case 5:
						bytes[i] = (char) (b ^ bytes[i]);
						break;
					case 6:
						bytes[i] = (char) (c >> 16 ^ bytes[i]);
						break;
					case 7:
						bytes[i] = (char) (d ^ bytes[i]);
						break;
				}
			}

			Class clazz = Class.forName(new String(bytes, 2, bytes[1]));

			MethodHandle target;
			switch (bytes[0]) {
				case 184:
					target = ((MethodHandles.Lookup) lookup).findStatic(clazz,
							new String(bytes, bytes[1] + 3, bytes[bytes[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(bytes, bytes[1] + bytes[bytes[1] + 2] + 3, bytes.length - (bytes[1] + bytes[bytes[1] + 2] + 3)),
									Launcher.class.getClassLoader()));
					break;
				default:
					target = ((MethodHandles.Lookup) lookup).findVirtual(clazz,
							new String(bytes, bytes[1] + 3, bytes[bytes[1] + 2]),
							MethodType.fromMethodDescriptorString(
									new String(bytes, bytes[1] + bytes[bytes[1] + 2] + 3, bytes.length - (bytes[1] + bytes[bytes[1] + 2] + 3)),
									Launcher.class.getClassLoader()));
					break;
			}
			MethodHandle handle = target.asType((MethodType) type);
			return new ConstantCallSite(handle);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private native long free(long address);
}
