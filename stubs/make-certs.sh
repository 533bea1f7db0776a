#!/bin/bash
# Stand-in for the service's DNS names and public certificate: makes OUTDIR/hosts (JVM hosts file), OUTDIR/stub.p12 (server key) and OUTDIR/trust.p12 (trust store), password changeit.
set -e
OUT=${1:-target/stub}; DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$OUT"
HOSTS="app.vendor.example backend.example app.dns-filter.example dns.dns-filter.example dns.upstream.example vendor.example dns.resolver.example"
if [ ! -f "$OUT/hosts" ]; then
  TOKENS=$(grep -o '"resolver_token": *"[^"]*"' "$DIR/seed.json" | sed 's/.*"\([^"]*\)"$/\1.dns.upstream.example/' | tr '\n' ' ')
  for h in localhost $HOSTS $TOKENS; do echo "127.0.0.1 $h"; done > "$OUT/hosts"
fi
if [ ! -f "$OUT/stub.p12" ] || [ ! -f "$OUT/trust.p12" ]; then
  rm -f "$OUT/stub.p12" "$OUT/trust.p12" "$OUT/stub.crt"
  SAN=$(for h in localhost $HOSTS '*.dns.upstream.example' '*.dns.resolver.example'; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example -ext "SAN=$SAN" \
    -keystore "$OUT/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore "$OUT/stub.p12" -storepass changeit -rfc -file "$OUT/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$OUT/stub.crt" -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
fi
