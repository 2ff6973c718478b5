#!/usr/bin/env bash
# Starts a MariaDB server on 127.0.0.1 for the tests and examples (the database servers that the
# management centre checks or creates databases on, and the tenant's ERP database).
# Port: MC_DB_PORT (default 3307); user mc / password mc with all rights.
set -eu
port=${MC_DB_PORT:-3307}
dir=${MC_DB_DIR:-/tmp/mc-mariadb}
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mysqld=$(command -v mariadbd || command -v mysqld || echo /usr/sbin/mariadbd)
[ -x "$mysqld" ] || mysqld=/usr/sbin/mariadbd
if mariadb-admin --protocol=tcp -h127.0.0.1 -P"$port" -umc -pmc ping >/dev/null 2>&1; then
    exit 0
fi
if [ ! -d "$dir/data/mysql" ]; then
    mkdir -p "$dir/data"
    mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=normal >/dev/null
fi
"$mysqld" --no-defaults --user=root --datadir="$dir/data" --bind-address=127.0.0.1 --port="$port" \
    --socket="$dir/mysqld.sock" --pid-file="$dir/mysqld.pid" --log-error="$dir/error.log" \
    --lower-case-table-names=1 >/dev/null 2>&1 &
for _ in $(seq 1 60); do
    if mariadb --socket="$dir/mysqld.sock" -uroot -e "select 1" >/dev/null 2>&1; then break; fi
    sleep 1
done
mariadb --socket="$dir/mysqld.sock" -uroot -e "CREATE USER IF NOT EXISTS 'mc'@'%' IDENTIFIED BY 'mc'; \
    CREATE USER IF NOT EXISTS 'mc'@'localhost' IDENTIFIED BY 'mc'; \
    GRANT ALL ON *.* TO 'mc'@'%' WITH GRANT OPTION; GRANT ALL ON *.* TO 'mc'@'localhost' WITH GRANT OPTION; FLUSH PRIVILEGES;"
echo "MariaDB on 127.0.0.1:$port (mc/mc)"
