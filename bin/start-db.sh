#!/usr/bin/env bash
# Starts MariaDB (Debian's package; installed when missing), creates the database and user that
# application.properties names, and loads the schema and the data the program needs.
set -eu
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS monitor_ep DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'monitor'@'localhost' IDENTIFIED BY 'monitor';
CREATE USER IF NOT EXISTS 'monitor'@'127.0.0.1' IDENTIFIED BY 'monitor';
GRANT ALL ON monitor_ep.* TO 'monitor'@'localhost';
GRANT ALL ON monitor_ep.* TO 'monitor'@'127.0.0.1';
SQL
mysql -uroot monitor_ep < src/main/resources/db/schema.sql
mysql -uroot --default-character-set=utf8mb4 monitor_ep < src/main/resources/db/data.sql
