#!/bin/sh
# Builds the sound-device stand-in (see soundstub/FileSound.java) into target/sound-stub.jar.
# It goes on the class path only when running on a machine without a sound card, never into
# the program's jar.
set -e
cd "$(dirname "$0")"
rm -rf target/classes
mkdir -p target/classes
javac --release 17 -d target/classes soundstub/*.java
jar --create --file target/sound-stub.jar -C target/classes . META-INF/services
