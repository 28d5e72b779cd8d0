#!/bin/bash
# Starts Timer from the unpacked package folder.
cd "$(dirname "$0")"
exec java -jar Jars/timer-*.jar "$@"
