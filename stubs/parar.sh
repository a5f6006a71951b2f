#!/usr/bin/env bash
# Para el sustituto que arrancó arrancar.sh (el pid guardado en target/stubs/pid).
dir="$(cd "$(dirname "$0")/.." && pwd)/target/stubs"
if [ -s "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; then kill "$(cat "$dir/pid")"; fi
rm -f "$dir/pid"
