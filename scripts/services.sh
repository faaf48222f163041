#!/usr/bin/env bash
# Makes sure the services the project needs run on this machine (MariaDB, RabbitMQ), creates the
# database user and loads db/. Safe to run again: the project's databases are made anew.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

if ! command -v rabbitmq-server >/dev/null 2>&1 && [ ! -x /usr/sbin/rabbitmq-server ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
    service rabbitmq-server start
    for _ in $(seq 1 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'f9app'@'localhost' IDENTIFIED BY 'f9app-dev';
CREATE USER IF NOT EXISTS 'f9app'@'127.0.0.1' IDENTIFIED BY 'f9app-dev';
GRANT ALL PRIVILEGES ON *.* TO 'f9app'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'f9app'@'127.0.0.1';
SQL
for f in db/*.sql; do
    mariadb -uroot < "$f"
done
