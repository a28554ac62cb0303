#!/usr/bin/env bash
# Starts the Redis that the jobs and tests use: Debian's redis-server on port 10042 with the
# password the code names, no persistence, and the code's two Redis host names on this machine.
set -e
ping() { redis-cli -p 10042 -a REDIS_PASSWORD --no-auth-warning ping 2>/dev/null | grep -q PONG; }
if ! ping; then
  command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; }
  redis-server --port 10042 --requirepass REDIS_PASSWORD --save '' --appendonly no --daemonize yes
  for i in $(seq 50); do ping && break; sleep 0.2; done
  ping
fi
for h in redis-host.example redis.service.example; do
  grep -qE "^127\.0\.0\.1[[:space:]].*\b$h\b" /etc/hosts || echo "127.0.0.1 $h" >> /etc/hosts
done
