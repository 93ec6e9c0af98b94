#!/usr/bin/env bash
# Starts the game: builds it, then opens GameMIDlet in MicroEmulator's 320x240 window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --appclassloader system --resizableDevice 320 240 GameMIDlet
