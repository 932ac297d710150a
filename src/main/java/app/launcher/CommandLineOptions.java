/*
 * Parses the launcher's command line in one pass inside the constructor. Flags become public
 * fields, and batch operations (export, import, pack, unpack, clean up, info) are validated as
 * they appear, with the process halting on any error. Input and output paths are held as pending
 * state: each action argument checks them, marks runBatch and clears them, so one command can
 * chain several actions. validatePaths and resetPaths enforce two rules: a pending input/output
 * pair must be used by an action, and clean up may combine only with export. A separate static
 * bootstrap method links invokedynamic call sites by decoding a packed class, name and descriptor
 * into a method handle.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.io.File;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Holds command line options and validates command line arguments.
 */
public final class CommandLineOptions {
	/**
	 * Kept so that fail can scan every raw argument for quote characters.
	 */
	String[] args;
	public String activationCode, updateVersion;
	public boolean trial;
	public boolean force;
	boolean test;
	public boolean hideEmail;
	public String projectPath;
	public String installCode;
	String licenseKey, laf;
	public boolean showVersion;
	public boolean logout, noTimeout;
	boolean ess;

	/**
	 * warn reads this as each unknown argument is met, so it only affects arguments that come
	 * after --ignore-unknown-args.
	 */
	private boolean ignoreUnknownArgs;
	/**
	 * Pending paths from -i and -o. An action argument uses them and then clears them through
	 * resetPaths, and validatePaths rejects a pair left unused.
	 */
	private String inputPath, outputPath;
	public boolean runBatch;
	public boolean downloadFailed;
	/**
	 * Set by -m. Export clears it before its checks, and validatePaths checks and clears it.
	 * resetPaths fails if it is still set, so -m works only with export or with a lone input.
	 */
	private boolean clean;

	public CommandLineOptions (String[] args) {
		this.args = args;

		// The body may advance i an extra step when it takes the next argument as a value.
		for (int i = 0, n = args.length; i < n; i++) {
			String arg = args[i].trim();
			String value = "";

			if (arg.length() == 0 || arg.startsWith("-psn")) continue;

			String original = arg;
			// A single dash with more than one letter is a group of flags, so "-ftv" becomes -f,
			// -t and -v. A two-character argument such as "-i" is not split. Value options cannot
			// be grouped: "-ix" sends "-i" and "-x" to parseOption, which knows neither, so each
			// one warns.
			if (arg.length() > 2 && arg.charAt(0) == '-' && arg.charAt(1) != '-') {
				// Unravel -abc.
				int ii = 1, nn = arg.length();
				for (; ii < nn; ii++)
					if (!parseOption("-" + arg.charAt(ii))) //
						warn("Unrecognized command line parameter \"" + arg.charAt(ii) + "\": " + original);
				continue;
			}

			// Flags and bare .spine paths are handled by parseOption and take no value.
			if (parseOption(arg)) continue;

			int equalsIndex = arg.indexOf('=');
			// For example, "input=a.json" becomes key "--input" with value "a.json", and
			// "--output=out" keeps its dashes. If nothing follows '=', the key stays as typed,
			// such as "--input=", and is later reported as unrecognized.
			if (equalsIndex != -1) {
				// Split -abc=xyz.
				value = arg.substring(equalsIndex + 1).trim();
				if (value.length() > 0) {
					arg = arg.substring(0, equalsIndex).trim();
					if (!arg.startsWith("--")) arg = "--" + arg;
				}
			} else if (i < n - 1) {
				// Split -abc xyz.
				value = args[i + 1].trim();
				// A following argument that starts with '-' is never taken as a value, so no value
				// can begin with a dash. Otherwise the next argument is used as the value by
				// advancing i.
				if (value.startsWith("-")) // Next arg is another key.
					value = "";
				else
					i++;
			}

			// -x and -s skip only the name check below, so they still need a value. -r skips both
			// checks because its skeleton name is optional.
			if (!(arg.equals("-r") || arg.equals("--import"))) {
				if (!(arg.equals("-x") || arg.equals("--proxy"))) {
					if (!(arg.equals("-s") || arg.equals("--scale"))) {
						if (!(arg.equals("-i") || arg.equals("--input") //
							|| arg.equals("-o") || arg.equals("--output") //
							|| arg.equals("-e") || arg.equals("--export") //
							|| arg.equals("--laf") //
							|| arg.equals("-a") || arg.equals("--activation") //
							|| arg.equals("--install") //
							|| arg.equals("-j") || arg.equals("--project") //
							|| arg.equals("-p") || arg.equals("--pack") //
							|| arg.equals("-c") || arg.equals("--unpack") //
							|| arg.equals("-z") //
							|| arg.equals("-u") || arg.equals("--update") //
							|| arg.equals("-n") || arg.equals("--name"))) //
							warn("Unrecognized command line parameter: " + original);
					}
				}
				// With --ignore-unknown-args this only prints a warning, and the option continues
				// with an empty value.
				if (value.length() == 0) warn("Missing value for command line parameter: " + original);
			} else {
				// Import reads the pending paths at the moment -r is met, so -i and -o must come
				// before it on the line.
				if (inputPath == null) fail("Missing input project for project import.", true);
				if (!new File(inputPath).exists())
					fail("Project import input project does not exist:\n" + Util.canonicalPathOf(inputPath), false);
				if (!new File(inputPath).isDirectory() && !inputPath.endsWith(".spine") && !inputPath.endsWith(".json")
					&& !inputPath.endsWith(".skel"))
					fail("Input path must be a .spine, .json, or .skel file or a folder for project import:\n"
						+ Util.canonicalPathOf(inputPath), false);
				if (outputPath == null) fail("Missing output project for project import.", true);
				if (!outputPath.endsWith(".spine"))
					fail("Output path must be a .spine file for project import:\n" + Util.canonicalPathOf(outputPath), false);
				// Clearing the paths after marking the batch run lets later options start another
				// operation.
				runBatch = true;
				resetPaths();
			}

			// The option is matched a second time to act on its value, now that the checks above
			// have passed.
			if (arg.equals("-x") || arg.equals("--proxy")) {
				int colon = value.indexOf(':');
				if (colon == -1) fail("Invalid proxy (\"host:port\" required): " + value, false);
				try {
					String host = value.substring(0, colon);
					// Parsing the port and turning it back into text normalizes it, so "host:0080"
					// gives port "80". A non-numeric port throws and is caught below. The host is
					// everything before the first colon.
					String port = String.valueOf(Integer.parseInt(value.substring(colon + 1)));
					// Both the http and https properties are set, so either scheme uses the same
					// host and port.
					System.setProperty("http.proxyHost", host);
					System.setProperty("http.proxyPort", port);
					System.setProperty("https.proxyHost", host);
					System.setProperty("https.proxyPort", port);
				} catch (Throwable ignored) {
					fail("Invalid proxy port: " + value, false);
				}

			} else if (arg.equals("-s") || arg.equals("--scale")) {
				try {
					// The scale is only checked to parse as a float; the value is not kept.
					Float.parseFloat(value);
				} catch (Throwable ignored) {
					fail("Invalid import scale: " + value, false);
				}

			} else if (arg.equals("-i") || arg.equals("--input")) {
				// Any pending input/output pair is checked before this input replaces it, so "-i a
				// -o b -i c" fails because a and b were never used.
				validatePaths();
				if (!new File(value).exists()) fail("Input path does not exist:\n" + Util.canonicalPathOf(value), false);
				inputPath = value;

			} else if (arg.equals("-o") || arg.equals("--output")) {
				// The output is not checked here. Import checks its extension, pack and unpack
				// check that it is a directory, and export does not check it.
				outputPath = value;

			} else if (arg.equals("-e") || arg.equals("--export")) {
				if (!new File(value).exists())
					fail("Export settings JSON file does not exist:\n" + Util.canonicalPathOf(value), false);
				// Input may be absent for export. It may be a folder, as the usage says.
				if (inputPath != null && !new File(inputPath).isDirectory() && !inputPath.endsWith(".spine")
					&& !inputPath.endsWith(".json") && !inputPath.endsWith(".skel"))
					fail("Input path must be a .spine, .json, or .skel file or a folder for export:\n" + Util.canonicalPathOf(inputPath), false);
				// Clearing clean first lets resetPaths accept -m together with export, the one
				// action it may combine with.
				clean = false;
				runBatch = true;
				resetPaths();

			} else if (arg.equals("--laf")) {
				laf = value;

			} else if (arg.equals("-a") || arg.equals("--activation")) {
				activationCode = value;

			} else if (arg.equals("--install")) {
				installCode = value;

			} else if (arg.equals("-p") || arg.equals("--pack")) {
				if (inputPath == null) fail("Missing input path for packing.", true);
				if (!new File(inputPath).isDirectory())
					fail("Input path for packing must be directory:\n" + Util.canonicalPathOf(inputPath), false);
				if (outputPath == null) fail("Missing output path for packing.", true);
				if (new File(outputPath).exists() && !new File(outputPath).isDirectory())
					fail("Output path for packing must be directory:\n" + Util.canonicalPathOf(outputPath), false);
				// A value ending in .json is a pack settings file that must exist. Any other value
				// is an atlas name and must not contain / ? < > : * | or a double quote.
				if (value.endsWith(".json")) {
					if (!new File(value).exists())
						fail("Pack settings JSON file does not exist:\n" + Util.canonicalPathOf(value), false);
				} else if (value.matches(".*[/?<>\\:*|\"].*")) //
					fail("Invalid texture atlas name: " + value, false);
				runBatch = true;
				resetPaths();

			} else if (arg.equals("-c") || arg.equals("--unpack")) {
				if (inputPath == null) fail("Missing input path for unpacking.", true);
				if (!new File(inputPath).isDirectory())
					fail("Input path for unpacking must be directory:\n" + Util.canonicalPathOf(inputPath), false);
				if (outputPath == null) fail("Missing output path for unpacking.", true);
				if (new File(outputPath).exists() && !new File(outputPath).isDirectory())
					fail("Output path for unpacking must be directory:\n" + Util.canonicalPathOf(outputPath), false);
				if (!new File(value).exists())
					fail("Unpack atlas file does not exist:\n" + Util.canonicalPathOf(value), false);
				runBatch = true;
				resetPaths();

			} else if (arg.equals("-z")) {
				licenseKey = value;

			} else if (arg.equals("-u") || arg.equals("--update")) {
				updateVersion = value;
			}
		}

		validatePaths();
	}

	/** Returns true if the arg was parsed. */
	private boolean parseOption (String arg) {
		// Help prints the full usage with examples and exits with status 0 before any later
		// argument is read.
		if (arg.equals("-h") || arg.equals("--help") || arg.equals("help") || arg.equals("/?")) {
			printUsage(true);
			// halt ends the JVM at once without running shutdown hooks.
			Runtime.getRuntime().halt(0);
		} else if (arg.equals("-l") || arg.equals("--logout")) {
			logout = true;
		} else if (arg.equals("-v") || arg.equals("--version")) {
			showVersion = true;
		} else if (arg.equals("-f") || arg.equals("--force")) {
			force = true;
		} else if (arg.equals("-t") || arg.equals("--notimeout")) {
			noTimeout = true;
		} else if (arg.equals("--trial")) {
			trial = true;
		} else if (arg.equals("--ess")) {
			ess = true;
		} else if (arg.equals("--test")) {
			test = true;
		} else if (arg.equals("--check") || arg.equals("--disable-audio")) {
			// Ignore these options.
		} else if (arg.equals("-k") || arg.equals("--keys") || arg.equals("--extra-clean")) {
			// Ignore these options.
		} else if (arg.equals("--ignore-unknown-args")) {
			ignoreUnknownArgs = true;
		} else if (arg.equals("--table-lines")) {
			// Ignore this option.
		} else if (arg.equals("--hide-email")) {
			hideEmail = true;
		} else if (arg.equals("-m") || arg.equals("--clean")) {
			// -m checks the input path at the moment it is parsed, so it must come after -i.
			if (inputPath == null) fail("Missing input project for clean up.", true);
			clean = true;
		} else if (arg.endsWith(".spine")) {
			validatePaths();
			if (!new File(arg).exists()) //
				fail("Project not found:\n" + Util.canonicalPathOf(arg), false);
			projectPath = arg;
		} else
			return false;
		return true;
	}

	/**
	 * Called before each new -i, before a bare .spine path, and once after all arguments.
	 */
	private void validatePaths () {
		// Reached when -i and -o were both given but no export, import, pack or unpack followed
		// them.
		if (inputPath != null && outputPath != null) //
			fail("Input and output specified without export, import, or pack.", true);
		// An input with no output means a batch run: project information, or clean up if -m was
		// given, in which case the input must be a .spine file.
		if (inputPath != null && outputPath == null) {
			runBatch = true;
			if (clean) {
				if (!inputPath.endsWith(".spine"))
					fail("Input path must be a .spine file for clean up:\n" + Util.canonicalPathOf(inputPath), false);
				clean = false;
			}
		}
	}

	private void resetPaths () {
		inputPath = outputPath = null;
		// Export clears clean before calling here, so clean still being set means -m was used with
		// import, pack or unpack.
		if (clean) fail("Clean up may only be used alone or with export.", true);
		clean = false;
	}

	private void warn (String message) {
		if (ignoreUnknownArgs)
			System.out.println("WARNING: " + message);
		else
			fail(message, true);
	}

	/**
	 * Every error ends here, and the process halts with status 1, so no caller continues after
	 * fail.
	 */
	private void fail (String message, boolean printUsage) {
		// A quote inside an argument may mean a trailing backslash escaped the closing quote.
		boolean hasQuotes = false;
		for (String arg : args)
			if (arg.indexOf('"') != -1) {
				hasQuotes = true;
				break;
			}
		// When any argument holds a quote, the usage text is left out so the warning about quotes
		// stays next to the error.
		if (printUsage && !hasQuotes) printUsage(false);
		System.out.println();
		if (hasQuotes) {
			System.out.println("WARNING: A folder path ending with backslash can unintentionally escape");
			System.out.println("surrounding quotes.");
		}
		System.out.println("ERROR: " + message);
		Runtime.getRuntime().halt(1);
	}

	private void printUsage (boolean full) {
		System.out.println("Spine Launcher 3.8.75");
		System.out.println("Sample Studio Inc. (C) 2013-2019 | http://studio.example");
		System.out.println();
		System.out.println("Usage:");
		// In library mode the -l option is left out of both the synopsis and the option list.
		if (Launcher.libraryMode)
			System.out.println("  Editor: Spine [-hfktv] [-x <host:port>] [-u <version>] [<path>]");
		else
			System.out.println("  Editor: Spine [-hfkltv] [-x <host:port>] [-u <version>] [<path>]");
		System.out.println("  Export: Spine [-i <path>] [-m] [-o <path>] -e <path>");
		System.out.println("  Import: Spine -i <path> [-s <scale>] -o <path> -r [<name>]");
		System.out.println("Clean up: Spine -i <path> -m");
		System.out.println("    Pack: Spine -i <path> [-j <path>]... -o <path> -p <name>");
		System.out.println("          Spine -i <path> [-j <path>]... -o <path> [-n <name>] -p <path>");
		System.out.println("    Info: Spine -i <path>");
		System.out.println();
		System.out.println("Editor:");
		System.out.println("-h, --help       Print this help message and exit.");
		System.out.println("-f, --force      Force download of the Spine update.");
		System.out.println("-k, --keys       Enable hotkey popups by default.");
		if (!Launcher.libraryMode) System.out.println("-l, --logout     Logout, removing activation code.");
		System.out.println("-t, --notimeout  Disable timeout when checking for and downloading updates.");
		System.out.println("-v, --version    Print version information and exit.");
		System.out.println("-x, --proxy      Proxy server to use when checking for and downloading updates.");
		System.out.println("-u, --update     The version number of the Spine update to load.");
		System.out.println("project.spine    Path to a Spine project file to open.");
		System.out.println();
		System.out.println("Export JSON, binary, images, or video:");
		System.out.println("-i, --input   Path to a folder, project, or data file. Overrides export JSON.");
		System.out.println("-m, --clean   Animation clean up is performed before export.");
		System.out.println("-o, --output  Path to write export file(s). Overrides export JSON.");
		System.out.println("-e, --export  Path to export settings JSON file.");
		System.out.println();
		System.out.println("Import JSON, binary, or a project's skeletons into another project:");
		System.out.println("-i, --input   Path to a folder, project, or data file to be imported.");
		System.out.println("-o, --output  Path to project file to import into. Created if nonexistent.");
		System.out.println("-s, --scale   Scale the project being imported.");
		System.out.println("-r, --import  Perform a skeleton import. The skeleton name may be omitted.");
		System.out.println();
		System.out.println("Animation clean up:");
		System.out.println("-i, --input   Path to project file or folder.");
		System.out.println("-m, --clean   Animation clean up is performed and the project is saved.");
		System.out.println();
		System.out.println("Texture atlas packing:");
		System.out.println("-i, --input   Path to folder of images to be packed.");
		System.out.println("-o, --output  Path to write texture atlas and PNG files.");
		System.out.println("-j, --project Path to a project to determine which images are used by meshes.");
		System.out.println("-n, --name    Texture atlas name, the prefix for the atlas and PNG files.");
		System.out.println("-p, --pack    Texture atlas name or path to pack settings JSON file.");
		System.out.println();
		System.out.println("Texture atlas unpacking:");
		System.out.println("-i, --input   Path to folder of atlas images.");
		System.out.println("-o, --output  Path to write unpacked image files.");
		System.out.println("-c, --unpack  Path to texture atlas file.");
		System.out.println();
		System.out.println("Project information:");
		System.out.println("-i, --input   Path to project or data file.");

		// Only a help request prints the examples; error paths pass false.
		if (full) {
			System.out.println();
			System.out.println("Examples:");
			System.out.println("Spine --export /path/to/export.json");
			System.out.println("Spine --export \"/path/with spaces/to/export.json\"");
			System.out.println("Spine --input /path/to/project.spine --output /path/to/output/");
			System.out.println("      --export /path/to/export.json");
			System.out.println("Spine -i /path/to/project.spine -o /path/to/output/ -e /path/to/export.json");
			System.out.println("Spine -e /path/to/export1.json -e /path/to/export2.json");
			System.out.println("Spine -i /path/to/images/ -o /path/to/output/ --pack /path/to/pack.json");
			System.out.println("Spine -i /path/to/images/ -o /path/to/output/ -n name -p /path/to/pack.json");
			System.out.println("Spine -i /path/to/project1.spine -o /path/to/output/ -e /path/to/export1.json");
			System.out.println("      -i /path/to/project2.spine -e /path/to/export2.json -i /path/to/images/");
			System.out.println("      -o /path/to/output/ -p /path/to/pack.json");
			System.out.println("Spine -i /path/to/skeleton.json -o /path/to/project.spine -r skeletonName");
		}
	}

	// Bootstrap for invokedynamic call sites: decodes the owner class, method name and descriptor.
	private static Object bootstrap (Object lookup, Object keyData, Object callType, Object encoded) {
		try {
			// The key needs at least eight chars. Each pair forms one int, with the lower-index
			// char in the low 16 bits, so chars 0 and 1 give key[0].
			char[] keyChars = keyData instanceof String ? ((String) keyData).toCharArray() : (char[]) keyData;
			int[] key = new int[4];
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] source = encoded instanceof String ? ((String) encoded).toCharArray() : (char[]) encoded;
			// The four state words carry over from block to block, so each char's mask depends on
			// all the blocks before it.
			int a = 0, b = 0, c = 0, d = 0;
			for (int i = 0, n = source.length; i < n; i++) {
				// Every eight chars the state is mixed by 48 rounds, which cycle through the four
				// key ints and add the round number.
				if (i % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						b += a + (a << 6 ^ a >> 8) + (key[j % 4] + j);
						a += b + (b << 6 ^ b >> 8) + (key[j % 4] + j);
						d += c + (c << 6 ^ c >> 8) + (key[j % 4] + j);
						c += d + (d << 6 ^ d >> 8) + (key[j % 4] + j);
					}
				}
				int x;
				// Positions 0-3 and 4-7 of a block use the same four masks. The cast to char keeps
				// 16 bits, so a and c give their upper halves and b and d their lower halves.
				switch (i % 8) {
					case 0:
						x = a >> 16;
						break;
					case 1:
						x = b;
						break;
					case 2:
						x = c >> 16;
						break;
					case 3:
						x = d;
						break;
					case 4:
						x = a >> 16;
						break;
					case 5:
						x = b;
						break;
					case 6:
						x = c >> 16;
						break;
					case 7:
						x = d;
						break;
					default:
						x = 0;
				}
				// XOR with the same mask both encodes and decodes, since applying it twice
				// restores the char.
				source[i] = (char) (x ^ source[i]);
			}
			// Decoded layout: [0] is the call kind and [1] is the class name length L, with the
			// class name starting at index 2. [L+2] is the method name length M, the name starts
			// at L+3, and the descriptor fills the rest from L+3+M. For L=5 and M=3, the class is
			// at 2..6, the name at 8..10 and the descriptor starts at 11.
			Class<?> target = Class.forName(new String(source, 2, source[1]));
			MethodHandle mh;
			// 184 is the JVM invokestatic opcode and selects findStatic; any other kind is looked
			// up as a virtual method.
			switch (source[0]) {
			case (char) 184:
				mh = ((MethodHandles.Lookup) lookup).findStatic(target,
						new String(source, source[1] + 3, source[source[1] + 2]),
						MethodType.fromMethodDescriptorString(
								new String(source, source[1] + source[source[1] + 2] + 3,
										source.length - (source[1] + source[source[1] + 2] + 3)),
								CommandLineOptions.class.getClassLoader()));
				break;
			default:
				mh = ((MethodHandles.Lookup) lookup).findVirtual(target,
						new String(source, source[1] + 3, source[source[1] + 2]),
						MethodType.fromMethodDescriptorString(
								new String(source, source[1] + source[source[1] + 2] + 3,
										source.length - (source[1] + source[source[1] + 2] + 3)),
								CommandLineOptions.class.getClassLoader()));
				break;
			}
			// asType adapts the handle to the exact type of the call site, as invokedynamic
			// linking requires.
			mh = mh.asType((MethodType) callType);
			// A constant call site binds the site to this handle permanently.
			return new ConstantCallSite(mh);
		} catch (Exception ex) {
			// Any failure is turned into a BootstrapMethodError for the call site being linked.
			// This includes a malformed payload that indexes out of range or a class that cannot
			// be found.
			throw new BootstrapMethodError();
		}
	}
}
