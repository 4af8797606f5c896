#!/bin/sh
# Makes the stand-in MSIX install stub from stub.s and stub.rc with Debian's binutils-mingw-w64-x86-64 and cpp, into
# stubs/src/main/resources/launchers/windows/amd64/MSIXInstallStub.exe, where the build puts it on the classpath.
set -e
cd "$(dirname "$0")"
out=../src/main/resources/launchers/windows/amd64
tmp=$(mktemp -d)
mkdir -p $out
x86_64-w64-mingw32-windres --preprocessor=cpp stub.rc -O coff -o $tmp/res.o
x86_64-w64-mingw32-as stub.s -o $tmp/stub.o
x86_64-w64-mingw32-ld -e start -s --no-insert-timestamp $tmp/stub.o $tmp/res.o -o $out/MSIXInstallStub.exe
rm -r $tmp
