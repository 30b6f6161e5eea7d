#!/usr/bin/env bash
# Makes what the stand-ins need before the tests: the TLS certificate of the API and XMPP
# stand-ins (for localhost, sdk.voicecloud.example and 127.0.0.1), the API stand-in's keystore and
# the truststore the tests use, all under target/stubs; then installs, configures and starts the
# XMPP stand-in (prosody). Runs as root; quiet on success, and may run again at any time.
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

# The XMPP stand-in: Debian's prosody, c2s on the tcpIp:tcpPort of the data file's config for its
# tcpServiceName, STARTTLS required with the certificate above, SASL PLAIN over TLS; the TCP
# accounts and the admin of the data file registered. Restarted when its config or certificate
# changed.
if ! command -v prosodyctl >/dev/null; then
    { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody; } \
        >"$out/apt.log" 2>&1 || { cat "$out/apt.log"; exit 1; }
fi
data=$(python3 -c 'import json; d = json.load(open("stubs/accounts.json"))
c = d["config"]; print(c["tcpServiceName"], c["tcpIp"], c["tcpPort"])
for a in d["accounts"] + [d["admin"]]: print(a["tcpId"], a["tcpPassword"])')
read -r vhost ip port <<<"$data"
cat >"$out/prosody.cfg.lua" <<LUA
-- Written by stubs/up.sh: the XMPP stand-in of the SDK's tests.
pidfile = "/run/prosody/prosody.pid"
interfaces = { "$ip" }
c2s_ports = { $port }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
ssl = { certificate = "/etc/prosody/certs/stubs.crt", key = "/etc/prosody/certs/stubs.key" }
log = { info = "/var/log/prosody/prosody.log", error = "/var/log/prosody/prosody.err" }
VirtualHost "$vhost"
LUA
changed=
for f in "$out/prosody.cfg.lua:/etc/prosody/prosody.cfg.lua" "$out/server.crt:/etc/prosody/certs/stubs.crt" \
         "$out/server.key:/etc/prosody/certs/stubs.key"; do
    if ! cmp -s "${f%%:*}" "${f#*:}"; then
        install -m 640 -o root -g prosody "${f%%:*}" "${f#*:}"
        changed=1
    fi
done
tail -n +2 <<<"$data" | while read -r id pw; do
    prosodyctl register "$id" "$vhost" "$pw"
done
if [ -n "$changed" ] || ! prosodyctl status >/dev/null 2>&1; then
    if [ -d /run/systemd/system ]; then
        systemctl restart prosody
    else
        install -d -o prosody -g prosody /run/prosody
        prosodyctl restart >"$out/prosody.log" 2>&1 || { cat "$out/prosody.log"; exit 1; }
    fi
fi
n=0
until (exec 3<>"/dev/tcp/$ip/$port") 2>/dev/null; do
    [ $((n += 1)) -lt 50 ] || { echo "prosody does not listen on $ip:$port" >&2; exit 1; }
    sleep 0.2
done
