#!/usr/bin/env bash
# Starts the local service (127.0.0.1:9333) against the stand-in server, which must be running
# (stubs/start.sh). Without a DISPLAY the windows go to a virtual one (Xvfb).
set -e
cd "$(dirname "$0")"
stubs/make-cert.sh
[ -f 001_client/target/client.jar ] || mvn -B -q install -DskipTests
run=""
[ -z "$DISPLAY" ] && run="xvfb-run -a"
exec $run java -Djavax.net.ssl.trustStore=.standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -jar 001_client/target/client.jar
