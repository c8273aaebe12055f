#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate for localhost (.standin/keystore.p12) and the
# trust store that the local service and the tests use (.standin/truststore.p12). Not committed.
set -e
cd "$(dirname "$0")/.."
[ -f .standin/truststore.p12 ] && exit 0
mkdir -p .standin
rm -f .standin/keystore.p12 .standin/standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost -storetype PKCS12 -keystore .standin/keystore.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore .standin/keystore.p12 -storepass changeit -file .standin/standin.crt
keytool -importcert -noprompt -alias standin -file .standin/standin.crt -storetype PKCS12 \
  -keystore .standin/truststore.p12 -storepass changeit
