#!/bin/sh
# Builds the editor stand-in jar: the editor class and the licence file lll.class.
# Usage: build.sh JAVA_HOME BUILD_FOLDER
set -e
here=$(dirname "$0")
"$1/bin/javac" -d "$2/editor-classes" "$here/com/esotericsoftware/spine/editor/Editor.java"
cp "$here/lll.class" "$2/editor-classes/"
"$1/bin/jar" cf "$2/editor-stand-in.jar" -C "$2/editor-classes" .
