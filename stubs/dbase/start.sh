#!/bin/bash
# Starts the PostgreSQL server that stands in for the platform's dbase/FastCache server
# (com.caltarex.dbase.api stand-in): installs it when missing, lets user postgres log in over
# TCP with a password, creates the database and applies schema.sql. Run as root; safe to rerun.
# Settings (the same defaults as the Java side): DBASE_NAME=dbase DBASE_PASSWORD=postgres.
set -e
DB=${DBASE_NAME:-dbase}
PW=${DBASE_PASSWORD:-postgres}
HERE=$(cd "$(dirname "$0")" && pwd)

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql/*/bin/postgres 2>/dev/null)" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$VER main" || pg_createcluster "$VER" main
pg_lsclusters -h | grep -q "^$VER main .* online" || pg_ctlcluster "$VER" main start
until pg_isready -q -h localhost; do sleep 1; done

psql_su() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
psql_su -c "ALTER USER postgres PASSWORD '$PW'"
psql_su -tAc "SELECT 1 FROM pg_database WHERE datname = '$DB'" | grep -q 1 || runuser -u postgres -- createdb "$DB"
PGOPTIONS=--client-min-messages=warning psql_su -d "$DB" -f - < "$HERE/schema.sql"
