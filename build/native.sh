#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/*.c into TARGETDIR/native/lib<name>.so (the tests' java.library.path).
# Usage: native.sh BASEDIR TARGETDIR JAVA_HOME
set -euo pipefail
base=$1 target=$2 jhome=$3
mkdir -p "$target/native"
for c in "$base"/stubs/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -Wall -Werror -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c" -lbz2
done
