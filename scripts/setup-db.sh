#!/usr/bin/env bash
# Creates role dm (password dm) and a fresh database dm owned by it on the local PostgreSQL, whose
# cluster the caller has started, and loads the MDM hub schema and the remediation schema into it.
# The web application connects with jdbc:postgresql://localhost:5432/dm?quoteReturningIdentifiers=false
# Rerunnable: the database is dropped and created again. PGPORT selects another port.
set -euo pipefail

cd "$(dirname "$0")/.."
MDM_SQL=003_dm/src/main/resources/sql/mdm-postgres.sql
REM_SQL=006_dm/src/main/resources/sql/rem-postgres-1.0.0.sql
export PGPORT="${PGPORT:-5432}"
export PGOPTIONS="-c client_min_messages=warning"

# Administration runs as the postgres superuser (through runuser when called as root).
if [ "$(id -u)" -eq 0 ]; then
    admin() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -d postgres "$@"; }
else
    admin() { psql -X -q -v ON_ERROR_STOP=1 -U postgres -d postgres "$@"; }
fi

if [ "$(admin -tA -c "SELECT 1 FROM pg_roles WHERE rolname = 'dm'")" = "1" ]; then
    admin -c "ALTER ROLE dm WITH LOGIN PASSWORD 'dm'"
else
    admin -c "CREATE ROLE dm WITH LOGIN PASSWORD 'dm'"
fi
admin -c "DROP DATABASE IF EXISTS dm WITH (FORCE)"
admin -c "CREATE DATABASE dm OWNER dm"

# The schemas are loaded as dm, over TCP with its password, so dm owns every object.
export PGPASSWORD=dm
load() { psql -X -q -v ON_ERROR_STOP=1 -h localhost -U dm -d dm "$@" >/dev/null; }
load -f "$MDM_SQL"
# RunSchemaCommand ends each statement with ";delim"; psql wants ";".
sed 's/;delim[[:space:]]*$/;/' "$REM_SQL" | load
echo "Database dm loaded: $MDM_SQL, $REM_SQL"
