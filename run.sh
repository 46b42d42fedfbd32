#!/usr/bin/env bash
# `bash run.sh test` builds the service and runs its tests; `bash run.sh start` starts it on port 8080.
# Either first installs (where missing) and starts on loopback what the service needs: Redis, MariaDB with
# the account table, and the OSS stand-in (stubs/OssServer.java on 8090, objects under target/oss).
set -e
cd "$(dirname "$0")"
open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
up() { for i in $(seq 60); do open "$1" && return; sleep 1; done; echo "port $1 is not up" >&2; exit 1; }
if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null || ! command -v python3 >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server python3 >/dev/null
fi
# apt's policy keeps the servers from starting by themselves: start them by hand
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --daemonize yes >/dev/null
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	up 3306
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS pack; CREATE USER IF NOT EXISTS 'pack'@'127.0.0.1' IDENTIFIED BY 'pack';
	GRANT ALL ON pack.* TO 'pack'@'127.0.0.1';"
mariadb pack < config/account.sql
mkdir -p target/oss
if ! open 8090; then
	(nohup java stubs/OssServer.java 8090 target/oss >target/oss.log 2>&1 &)
	up 8090
fi
case "$1" in
	test) mvn -B package ;;
	start) exec mvn -B jetty:run ;;
	*) echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac
