#!/usr/bin/env bash
# Stand-ins' certificate: one self-signed key for every name in stubs/hosts, in a PKCS12 store
# that the stand-ins serve with and that the test JVM trusts (javax.net.ssl.trustStore).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd); out=$1
[ -f "$out" ] && [ "$out" -nt "$here/hosts" ] && exit 0
rm -f "$out"; mkdir -p "$(dirname "$out")"
san=$(grep -v '^#' "$here/hosts" | tr ' ' '\n' | grep -v '^127\.\|^$' | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$san,ip:127.0.0.1" >/dev/null
