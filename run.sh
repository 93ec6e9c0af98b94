#!/usr/bin/env bash
# Starts the game: builds it, starts the stand-in login and game servers (stubs/), then opens
# GameMIDlet in MicroEmulator's 320x240 window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -Dtalk.tutorial=true -cp "target/test-classes:$CP" Stubs &
STUBS=$!
trap 'kill $STUBS' EXIT
# target/test-classes: SilentAudio, the sound card stand-in, for machines without one.
java -cp "target/test-classes:$CP" org.microemu.app.Main --appclassloader system --resizableDevice 320 240 GameMIDlet
