#!/bin/bash
# Starts Timer from the unpacked package folder, with its output in the console.
cd "$(dirname "$0")/.."
exec java -jar Jars/timer-*.jar "$@"
