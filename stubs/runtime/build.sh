#!/bin/sh
# Stand-in for the bundled Java runtime: a runtime made by jlink from the installed JDK, whose lib/jvm.cfg
# has the 21st line ending in two spaces that the launcher's runtime check looks for.
# Its files do not match the checksums of the launcher's integrity check, so that check fails, as it must.
# It also makes the server stand-in's throwaway key and certificate for the https hosts (KEY_STORE) and adds the
# certificate to this runtime's own trust store.
# Usage: build.sh JAVA_HOME OUTPUT_FOLDER KEY_STORE
set -e
[ -f "$2/lib/jvm.cfg" ] && [ -f "$3" ] && exit 0
rm -rf "$2" "$3"
"$1/bin/jlink" --add-modules java.desktop,java.prefs,jdk.unsupported,jdk.crypto.ec --strip-debug --no-header-files --no-man-pages --output "$2"
cfg="$2/lib/jvm.cfg"
while [ "$(wc -l < "$cfg")" -lt 20 ]; do echo "#" >> "$cfg"; done
echo "# bundled runtime  " >> "$cfg"
"$1/bin/keytool" -genkeypair -keystore "$3" -storepass stand-in -alias stand-in -keyalg RSA -validity 3650 \
	-dname CN=harborpoint.example -ext SAN=dns:harborpoint.example,dns:reports.example
"$1/bin/keytool" -exportcert -keystore "$3" -storepass stand-in -alias stand-in |
	"$1/bin/keytool" -importcert -noprompt -keystore "$2/lib/security/cacerts" -storepass changeit -alias stand-in
