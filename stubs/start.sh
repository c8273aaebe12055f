#!/usr/bin/env bash
# Starts the stand-in server (sign-in and cloud drive services) on https://localhost:9443.
# Arguments: [port] [data folder]; the data folder keeps the drives between starts.
set -e
cd "$(dirname "$0")/.."
stubs/make-cert.sh
[ -f stubs/target/stubs.jar ] || mvn -B -q -pl stubs -am package -DskipTests
exec java -jar stubs/target/stubs.jar "${1:-9443}" "${2:-.standin/data}" .standin/keystore.p12
