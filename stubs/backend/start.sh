#!/usr/bin/env bash
# Starts the stand-in backend on 127.0.0.1: PostgreSQL 15 with PostGIS (port 55432), parse-server
# with the cloud code (port 1337, mount /parse) and the PubNub relay (port 1338), then seeds it.
# Safe to run again: whatever is already running is left as it is. stop.sh stops it.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DATA="$HERE/.data"
PG="$DATA/pg"
# As root, PostgreSQL runs as the postgres user, who may not reach the checkout: its folder is then
# kept in the postgres user's home, one per checkout.
[ "$(id -u)" = 0 ] && PG="$(getent passwd postgres | cut -d: -f6)/stand-in-$(printf %s "$HERE" | md5sum | cut -c1-12)"
PGPORT=55432
PGBIN=/usr/lib/postgresql/15/bin

as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
wait_for() { # url pidfile log
  for _ in $(seq 1 90); do
    curl -sf -o /dev/null "$1" && return 0
    alive "$2" || { tail -n 30 "$3"; echo "start.sh: $1 did not come up" >&2; exit 1; }
    sleep 1
  done
  echo "start.sh: timeout waiting for $1" >&2; exit 1
}

cd "$HERE"
mkdir -p "$DATA"
[ -d node_modules ] || npm ci --no-audit --no-fund

# PostgreSQL, run as the postgres user, data under $PG, TCP on loopback only.
if [ ! -f "$PG/PG_VERSION" ]; then
  mkdir -p "$PG"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PG"
  as_pg "$PGBIN/initdb" -D "$PG" -U postgres --auth=trust -E UTF8 >/dev/null
  printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = ''\n" "$PGPORT" | as_pg tee -a "$PG/postgresql.conf" >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PG" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PG" -l "$PG/server.log" -w start >/dev/null
fi
head -n 1 "$PG/postmaster.pid" > "$DATA/postgres.pid"
as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -qAt -v ON_ERROR_STOP=1 -v role=gallevan -v db=gallevan >/dev/null <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'role') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -d gallevan -qAt -v ON_ERROR_STOP=1 \
  -c 'SET client_min_messages = warning' -c 'CREATE EXTENSION IF NOT EXISTS postgis' >/dev/null

# The PubNub relay and parse-server (files are stored under .data/files).
if ! alive "$DATA/relay.pid"; then
  nohup node "$HERE/relay.js" >>"$DATA/relay.log" 2>&1 &
  echo $! > "$DATA/relay.pid"
fi
if ! alive "$DATA/parse.pid"; then
  (cd "$DATA" && exec nohup node "$HERE/server.js" >>"$DATA/parse.log" 2>&1) &
  echo $! > "$DATA/parse.pid"
fi
wait_for http://127.0.0.1:1338/time/0 "$DATA/relay.pid" "$DATA/relay.log"
wait_for http://127.0.0.1:1337/parse/health "$DATA/parse.pid" "$DATA/parse.log"

node "$HERE/seed.js"
echo "backend up: parse http://127.0.0.1:1337/parse (appId gallevan), relay http://127.0.0.1:1338, postgres 127.0.0.1:$PGPORT"
