#!/usr/bin/env bash
# Stops the test MQTT broker (mosquitto) that stubs/mqtt/start-broker.sh DIR started, by its pid file.
# Usage: bash stubs/mqtt/stop-broker.sh DIR
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
pidfile="$1/mosquitto.pid"
[ -f "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
kill "$pid" 2>/dev/null || true
for _ in $(seq 50); do
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.1
done
rm -f "$pidfile"
