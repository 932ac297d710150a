/*
 * Applies the server's reply to the launcher once an update check finishes, unless that check was
 * cancelled. run reads shared state from its UpdateChecker: the launcher, the requested and active
 * versions, the code and the cancel flag. It persists license flags through SettingsStore. It then
 * shows an error with code entry, exits with status 1 in batch or test mode, starts loading a
 * version, or starts a download. A static bootstrap, working the same way as the one in
 * LauncherTask2, resolves invokedynamic call sites from an XOR-encoded class, member and
 * descriptor.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.swing.JOptionPane;

final class ResponseHandler implements Runnable {
   /**
    * Reply text that run classifies: the literal "*" marks an invalid requested version; any other
    * text is split and expected to yield two parts.
    */
   private String contextId;
   /**
    * Supplies the launcher, version fields, code and cancelled flag that run reads and updates.
    */
   private UpdateChecker context;

   ResponseHandler(UpdateChecker context, String contextId) {
      this.context = context;
      this.contextId = contextId;
   }

   @Override
   public final void run() {
      // A cancelled check leaves the launcher untouched; nothing is logged or written.
      if (!this.context.cancelled.get()) {
         String version;
         if (this.contextId.equals("*")) {
            Launcher.logMessage("Invalid update version: " + this.context.requestedVersion);
            // Batch and test runs end the process with status 1; interactive runs show the error,
            // hide the code entry and disable OK.
            if (!Launcher.options.runBatch && !Launcher.options.test) {
               this.context.launcher.setStatusText("Sorry, the specified update version is invalid.", "Please try again a different version or contact us at:", "", 0);
               this.context.launcher.showCodeEntry(false, false);
               this.context.launcher.okEnabled = false;
            } else {
               System.exit(1);
            }
         } else {
            String[] parts = this.contextId.split("");
            SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", "", true);
            // A reply that does not yield two parts is treated as a failed check. With a known
            // installed version and memoryMode off, loading continues with the installed version,
            // or with the context's active version if one was recorded.
            if (parts.length != 2) {
               if ((version = this.context.launcher.installedVersion) != null && !Launcher.memoryMode) {
                  if (this.context.activeVersion == null) {
                     Launcher.logWarning("Update check failed: " + this.contextId);
                     this.context.launcher.loadMessage = "Update check failed.";
                     this.context.launcher.startLoad(version, (String)null, 0L);
                  } else {
                     Launcher.logWarning("Invalid response from server: " + this.contextId);
                     this.context.launcher.startLoad(this.context.activeVersion, (String)null, 0L);
                  }
               } else {
                  // No installed version, or memoryMode on: nothing is started, so a server error
                  // is reported instead.
                  Launcher.logMessage("Invalid response from server: " + this.contextId);
                  if (!Launcher.options.runBatch && !Launcher.options.test) {
                     this.context.launcher.setStatusText("Sorry, the server returned an error.", "Please try again or contact us at:", "", 0);
                     this.context.launcher.showCodeEntry(false, true);
                  } else {
                     System.exit(1);
                  }
               }
            } else if (parts[0].trim().equals("0")) {
               // A first part of "0" rejects the code; the stored "info" setting is written as
               // null before code entry is shown again.
               Launcher.logMessage("Invalid activation code.");
               if (!Launcher.options.runBatch && !Launcher.options.test) {
                  SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "info", null, true);
                  this.context.launcher.setStatusText("Sorry, your activation code was invalid.", "Please check your activation code and try again,", "", 0);
                  this.context.launcher.showCodeEntry(true, true);
               } else {
                  System.exit(1);
               }
            } else if (parts[0].trim().equals("1")) {
               // A first part of "1" means no license is free. memoryMode is turned on and
               // persisted, and the launcher's cancelMode and loading flags are cleared.
               Launcher.logMessage("All Spine licenses are currently in use.");
               if (!Launcher.options.runBatch && !Launcher.options.test) {
                  this.context.launcher.setStatusText((String)null, "Sorry, all Spine licenses are currently in use.", "Please try again later.", this.context.launcher.scaleY(-10.0F));
                  Launcher.memoryMode = true;
                  SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", String.valueOf(Launcher.memoryMode), true);
                  this.context.launcher.cancelMode = false;
                  this.context.launcher.loading = false;
               } else {
                  System.exit(1);
               }
            } else {
               // Any other first part is the version to use. forceDownload starts from the
               // launcher's downloadNeeded flag and may be raised by the prefix check below, which
               // also strips one char.
               version = parts[0].trim();
               boolean forceDownload = this.context.launcher.downloadNeeded;
               if (version.startsWith("")) {
                  forceDownload = true;
                  version = version.substring(1);
               }

               long timestamp = System.currentTimeMillis() - 1023400L - 81L;
               String details = parts[1];
               // A leading space in the details marks a reply to an explicitly requested version.
               boolean versionRequested = details.startsWith(" ");
               // leading carriage returns encode the license flags
               int flags = 0;
               char ch;
               int detailsLength = details.length();

               // Counting skips other whitespace and stops at the first non-whitespace char. "\r
               // \rX" gives 2, which sets only essentialMode; "\r\r\rX" gives 3, which sets both
               // flags.
               for(int index = 0; index < detailsLength; ++index) {
                  if ((ch = details.charAt(index)) == '\r') {
                     ++flags;
                  } else if (!Character.isWhitespace(ch)) {
                     break;
                  }
               }

               Launcher.commandLineOnly = (flags & 1) != 0;
               Launcher.essentialMode = (flags & 2) != 0;
               Launcher.memoryMode = details.matches("");
               Launcher.libraryMode = details.endsWith(" ");
               // Trimming drops the flag chars and marker spaces, leaving the download URL; an
               // empty result leads to the up-to-date branch below.
               String downloadUrl = details.trim();
               SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "dir", String.valueOf(Launcher.commandLineOnly), true);
               // The typed code is stored, lowercased, only when it was not supplied in the
               // options.
               if (Launcher.options.activationCode == null) {
                  SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "info", this.context.launcher.codeField.getText().toLowerCase(), true);
               }

               SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", Launcher.essentialMode ? "" : "meow", true);
               SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", String.valueOf(Launcher.memoryMode), true);
               // libraryMode is forced true only while the "lib" setting is written, then
               // restored, so the value parsed from the reply stays in effect afterward.
               boolean savedLibraryMode = Launcher.libraryMode;
               Launcher.libraryMode = true;
               SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "lib", String.valueOf(savedLibraryMode), true);
               Launcher.libraryMode = savedLibraryMode;
               String installed = this.context.launcher.installedVersion;
               String updateVersion = null;
               // updateVersion becomes the server version when, on an explicit request, it differs
               // from requestedVersion, or else when it differs from a non-null installed version;
               // otherwise it stays null. requestedVersion must be non-null whenever
               // versionRequested is true.
               if (versionRequested && !this.context.requestedVersion.equals(version)) {
                  updateVersion = version;
               } else if (installed != null && !installed.equals(version)) {
                  updateVersion = version;
               }

               // A command-line-only code stops here with code entry shown. runBatch is false
               // inside this branch, so the exit below fires only in test mode.
               if (Launcher.commandLineOnly && !Launcher.options.runBatch) {
                  Launcher.logMessage("This activation code may only be used for command line exporting.");
                  if (Launcher.options.runBatch || Launcher.options.test) {
                     System.exit(1);
                  }

                  this.context.launcher.setStatusText((String)null, "Sorry, this activation code may only be used", "for command line exporting.", this.context.launcher.scaleY(-10.0F));
                  this.context.launcher.showCodeEntry(true, true);
                  return;
               }

               // Each timestamp digit d maps to (d ^ 0x2b) - 34 + 65: digit 0 becomes 43-34+65 =
               // 74, 'J', and digit 5 becomes 46-34+65 = 77, 'M'.
               String encodedTime = "";
               char[] digits = String.valueOf(timestamp).toCharArray();
               int digitCount = digits.length;

               for(int index = 0; index < digitCount; ++index) {
                  char digit = digits[index];
                  encodedTime = encodedTime + (char)((digit - 48 ^ 0x2b) - 34 + 65);
               }

               SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", encodedTime, true);
               String activeVersion;
               // An already active version wins unless a download is forced; it is loaded with
               // updateVersion passed along, which may be null.
               if ((activeVersion = this.context.launcher.activeVersion) != null && !forceDownload) {
                  if (updateVersion != null && !Launcher.options.runBatch) {
                     Launcher.logInfo("Update available: " + this.context.launcher.formatVersion(updateVersion));
                  }

                  Launcher.logInfo("Starting: " + this.context.launcher.formatVersion(activeVersion));
                  this.context.launcher.startLoad(activeVersion, updateVersion, 0L);
               } else if (downloadUrl.length() == 0) {
                  if (!Launcher.options.runBatch) {
                     Launcher.logInfo("Up to date: " + this.context.launcher.formatVersion(installed));
                  }

                  this.context.launcher.startLoad(installed, (String)null, 0L);
               } else if (versionRequested) {
                  this.context.launcher.startDownload(this.context.requestedVersion, downloadUrl);
               } else {
                  // The size of the version's updates file is read up front; it reaches startLoad
                  // only when the new version starts directly.
                  long updateSize = Platform.getUpdatesFile(version).length();
                  String previousVersion = installed;
                  // installedVersion holds the new version while verifyInstall runs; if the new
                  // version is not started directly, it is restored just below.
                  this.context.launcher.installedVersion = version;
                  // The new version starts directly only when the download is not forced, the
                  // version is not "reinstall", the options give no update version, and
                  // verifyInstall passes.
                  if (!forceDownload && !version.equals("reinstall") && Launcher.options.updateVersion == null && this.context.launcher.verifyInstall(false, this.context.code)) {
                     Launcher.logInfo("Starting: " + this.context.launcher.formatVersion(version));
                     SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", version, false);
                     this.context.launcher.startLoad(version, (String)null, updateSize);
                     return;
                  }

                  this.context.launcher.installedVersion = previousVersion;
                  SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", installed, false);
                  // With YES_NO_OPTION, a return of 1 is NO: the user keeps the current version,
                  // which is loaded with updateVersion attached. Yes, closing the dialog (-1), or
                  // any failed precondition, such as a forced download or no installed version,
                  // leads to startDownload.
                  if (!forceDownload && !version.equals("reinstall") && installed != null && !Launcher.options.runBatch && JOptionPane.showConfirmDialog(this.context.launcher, "A Spine update is available.\n\nCurrent version: " + this.context.launcher.formatVersion(installed) + "\nAvailable version: " + this.context.launcher.formatVersion(version) + "\n\nWould you like to update now?", "Spine Update", 0, 1) == 1) {
                     Launcher.logInfo("Update available: " + this.context.launcher.formatVersion(version));
                     // euMode is derived from the host prefix of downloadUrl and then persisted.
                     Launcher.euMode = downloadUrl.startsWith("https://eu.");
                     SettingsStore.writeSetting(true, this.context.launcher, Launcher.class, "", String.valueOf(Launcher.euMode), true);
                     this.context.launcher.startLoad(previousVersion, updateVersion, 0L);
                  } else {
                     this.context.launcher.startDownload(version, downloadUrl);
                  }
               }

            }
         }
      }
   }

   /**
    * Decodes and looks up the target the same way as LauncherTask2's bootstrap, but resolves
    * descriptor types through ResponseHandler's class loader. attempt is set to 2 before any work,
    * so a failure exits the loop after one pass and throws BootstrapMethodError.
    */
   private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded) {
      int attempt = 0;
      while (attempt == 0) {
         MethodHandle handle;
         try {
            attempt = 2;
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] keyWords = new int[4];
            char[] key;
            try {
               // keySource may be a char[] or a String; a failed cast falls through to the String
               // conversion.
               key = (char[])keySource;
            } catch (Exception notChars) {
               key = ((String)keySource).toCharArray();
            }

            // Needs at least eight key chars; each int packs key[2i+1] << 16 | key[2i].
            keyWords[0] = key[1] << 16 | key[0];
            keyWords[1] = key[3] << 16 | key[2];
            keyWords[2] = key[5] << 16 | key[4];
            keyWords[3] = key[7] << 16 | key[6];
            char[] data;
            try {
               // A char[] argument is overwritten in place with the plain text.
               data = (char[])encoded;
            } catch (Exception notChars) {
               data = ((String)encoded).toCharArray();
            }

            int length = data.length;
            for (int index = 0; index < length; index++) {
               // The keystream is refreshed with 48 rounds before every block of eight chars,
               // carrying state over from the previous block.
               if (index % 8 == 0) {
                  for (int round = 0; round <= 47; round++) {
                     stateB += stateA + (stateA << 6 ^ stateA >> 8) + (keyWords[round % 4] + round);
                     stateA += stateB + (stateB << 6 ^ stateB >> 8) + (keyWords[round % 4] + round);
                     stateD += stateC + (stateC << 6 ^ stateC >> 8) + (keyWords[round % 4] + round);
                     stateC += stateD + (stateD << 6 ^ stateD >> 8) + (keyWords[round % 4] + round);
                  }
               }

               // Even positions take the upper 16 bits of A or C, and odd positions the lower 16
               // bits of B or D.
               switch (index % 8) {
                  case 0:
                     data[index] = (char)(stateA >> 16 ^ data[index]);
                     break;
                  case 1:
                     data[index] = (char)(stateB ^ data[index]);
                     break;
                  case 2:
                     data[index] = (char)(stateC >> 16 ^ data[index]);
                     break;
                  case 3:
                     data[index] = (char)(stateD ^ data[index]);
                     break;
                  case 4:
                     data[index] = (char)(stateA >> 16 ^ data[index]);
                     break;
                  case 5:
                     data[index] = (char)(stateB ^ data[index]);
                     break;
                  case 6:
                     data[index] = (char)(stateC >> 16 ^ data[index]);
                     break;
                  case 7:
                     data[index] = (char)(stateD ^ data[index]);
                     break;
                  default:
                     break;
               }
            }

            // The layout matches LauncherTask2: a selector char, the class name length, the class
            // name, the method name length, the method name, then the descriptor up to the end.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle target;
            switch (data[0]) {
               case '\u00b8':
                  target = ((MethodHandles.Lookup)lookup)
                        .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), ResponseHandler.class.getClassLoader()));
                  break;
               default:
                  target = ((MethodHandles.Lookup)lookup)
                        .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                        data.length - (data[1] + data[data[1] + 2] + 3)), ResponseHandler.class.getClassLoader()));
                  break;
            }

            // asType throws if the call site's type cannot be adapted, and the caught exception
            // ends in BootstrapMethodError.
            handle = target.asType((MethodType)callType);
         } catch (Exception failure) {
            continue;
         }

         return new ConstantCallSite(handle);
      }

      throw new BootstrapMethodError();
   }
}
