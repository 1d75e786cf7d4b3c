#!/bin/bash
# Starts a private MariaDB for AMDB on 127.0.0.1:13326, stand-in for the monitored server's own
# database, with data under target/mariadb. Safe to run when it is already up.
# Stop it with: kill $(cat target/mariadb/mariadb.pid)
set -e
cd "$(dirname "$0")/.."
DIR="$PWD/target/mariadb"
PASSWORD='<db-password>'
SQL=(mariadb --no-defaults --socket="$DIR/mariadb.sock" -uroot)
if ! "${SQL[@]}" -p"$PASSWORD" -e 'select 1' >/dev/null 2>&1; then
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR"
    mariadb-install-db --no-defaults --datadir="$DIR/data" --user="$(id -un)" \
      --auth-root-authentication-method=normal >"$DIR/install.log" 2>&1
  fi
  mariadbd --no-defaults --datadir="$DIR/data" --user="$(id -un)" --bind-address=127.0.0.1 \
    --port=13326 --socket="$DIR/mariadb.sock" --pid-file="$DIR/mariadb.pid" \
    >"$DIR/mariadbd.log" 2>&1 &
  for i in $(seq 60); do
    "${SQL[@]}" -e 'select 1' >/dev/null 2>&1 && break
    "${SQL[@]}" -p"$PASSWORD" -e 'select 1' >/dev/null 2>&1 && break
    sleep 1
  done
  "${SQL[@]}" -e "ALTER USER root@localhost IDENTIFIED BY '$PASSWORD'" 2>/dev/null || true
fi
"${SQL[@]}" -p"$PASSWORD" < stubs/amdb.sql
echo "MariaDB for AMDB is up on 127.0.0.1:13326"
