#!/bin/sh
# Compiles the native stand-in into the class path under the name NativeLoader computes for this machine.
# Usage: build.sh JAVA_HOME OUTPUT_FOLDER
case "$(uname -m)" in x86_64|amd64) name=libspine-launcher64.so ;; *) name=libspine-launcher.so ;; esac
mkdir -p "$2"
exec gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "$2/$name" "$(dirname "$0")/spine-launcher.c"
