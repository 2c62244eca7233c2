#!/bin/bash
# Builds the stand-in audio output (a Java Sound mixer that discards PCM at playing speed) with its
# META-INF/services entry into DIR (default target/audio-stub); put DIR on the run's classpath.
cd "$(dirname "$0")" || exit 1
OUT=${1:-../../target/audio-stub}
rm -rf "$OUT" && mkdir -p "$OUT" && javac -nowarn -d "$OUT" src/audiostub/*.java && cp -r src/META-INF "$OUT"/
