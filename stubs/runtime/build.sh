#!/bin/sh
# Stand-in for the bundled Java runtime: a runtime made by jlink from the installed JDK, whose lib/jvm.cfg
# has the 21st line ending in two spaces that the launcher's runtime check looks for.
# Its files do not match the checksums of the launcher's integrity check, so that check fails, as it must.
# Usage: build.sh JAVA_HOME OUTPUT_FOLDER
set -e
[ -f "$2/lib/jvm.cfg" ] && exit 0
rm -rf "$2"
"$1/bin/jlink" --add-modules java.desktop,java.prefs,jdk.unsupported,jdk.crypto.ec --strip-debug --no-header-files --no-man-pages --output "$2"
cfg="$2/lib/jvm.cfg"
while [ "$(wc -l < "$cfg")" -lt 20 ]; do echo "#" >> "$cfg"; done
echo "# bundled runtime  " >> "$cfg"
