#!/usr/bin/env bash
# Builds everything and runs every test against a fresh stand-in server.
set -e
cd "$(dirname "$0")"
stubs/make-cert.sh
mvn -B -q install -DskipTests
data=$(mktemp -d)
java -jar stubs/target/stubs.jar 9443 "$data" .standin/keystore.p12 > "$data.log" 2>&1 &
standin=$!
trap 'kill $standin; rm -rf "$data" "$data.log"' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/9443) 2>/dev/null && break; sleep 0.2; done
# The windows need a display: without one, the tests run under Xvfb.
run=""
[ -z "$DISPLAY" ] && run="xvfb-run -a"
$run mvn -B test "$@"
