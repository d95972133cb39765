#!/usr/bin/env bash
# Installs (from Debian's packages) and starts, on loopback, the Redis and MariaDB servers of taurus.properties,
# creates the database and its user, and loads the schema.
set -e
cd "$(dirname "$0")"
if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server mariadb-server
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save "" --daemonize yes
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "CREATE DATABASE IF NOT EXISTS mgr;
  CREATE USER IF NOT EXISTS 'mgr'@'localhost' IDENTIFIED BY 'mgr';
  CREATE USER IF NOT EXISTS 'mgr'@'127.0.0.1' IDENTIFIED BY 'mgr';
  GRANT ALL ON mgr.* TO 'mgr'@'localhost';
  GRANT ALL ON mgr.* TO 'mgr'@'127.0.0.1';"
mysql mgr < 001_mgr/src/main/resources/schema.sql
until redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; do sleep 0.2; done
