#!/bin/sh
# Stops the STAND-IN server that start.sh started (by the pid in stubs/out/server.pid only).
cd "$(dirname "$0")" || exit 1
[ -f out/server.pid ] || exit 0
kill "$(cat out/server.pid)" 2>/dev/null
rm -f out/server.pid
