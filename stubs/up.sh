#!/usr/bin/env bash
# Makes what the stand-ins need before the tests: the TLS certificate of the API and XMPP
# stand-ins (for localhost, sdk.voicecloud.example and 127.0.0.1), the API stand-in's keystore and
# the truststore the tests use, all under target/stubs.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=sdk.voicecloud.example" \
        -addext "subjectAltName=DNS:localhost,DNS:sdk.voicecloud.example,IP:127.0.0.1" \
        -keyout "$out/server.key" -out "$out/server.crt" 2>/dev/null
    openssl pkcs12 -export -in "$out/server.crt" -inkey "$out/server.key" -name server \
        -passout pass:changeit -out "$out/server.p12"
    keytool -importcert -noprompt -alias stubs -file "$out/server.crt" -storetype PKCS12 \
        -keystore "$out/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
