#!/usr/bin/env bash
# Stops what start.sh started, by the PIDs it wrote under .data: the relay, parse-server and the
# PostgreSQL server.
set -uo pipefail
DATA="$(cd "$(dirname "$0")" && pwd)/.data"

stop() { # pidfile signal
  local f="$DATA/$1.pid"
  [ -f "$f" ] || return 0
  local pid; pid="$(cat "$f")"
  if kill -0 "$pid" 2>/dev/null; then
    kill -"$2" "$pid"
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  fi
  rm -f "$f"
}

stop relay TERM
stop parse TERM
stop postgres INT
echo "backend stopped"
