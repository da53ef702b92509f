#!/usr/bin/env bash
# Replacement server (stubs/server): makes the TLS material of the replacement of the app's backend
# and of Google's Distance Matrix, for tests and runs on this machine.
#
#   bash stubs/server/make-keystore.sh OUT_DIR
#
# writes, with the JDK's keytool:
#   OUT_DIR/keystore.p12    the server's key and self-signed certificate (PKCS12, alias "stubserver"),
#                           whose SubjectAlternativeName lists every host name in stubs/server/hosts
#                           and 127.0.0.1; the server reads it from -Dstubserver.keystore
#                           (default target/server/keystore.p12)
#   OUT_DIR/truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore=OUT_DIR/truststore.p12
#   OUT_DIR/server.crt      the same certificate in PEM (for curl --cacert)
# Password of both stores: stubserver (-Dstubserver.keystore.password, -Djavax.net.ssl.trustStorePassword).
# Idempotent: when all three exist and are newer than the hosts file and this script, nothing is done.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUT_DIR" >&2
    exit 2
fi
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
hosts="$here/hosts"
out="$1"
pass=stubserver
mkdir -p "$out"

up_to_date=yes
for f in keystore.p12 truststore.p12 server.crt; do
    if [ ! -f "$out/$f" ] || [ "$hosts" -nt "$out/$f" ] || [ "${BASH_SOURCE[0]}" -nt "$out/$f" ]; then
        up_to_date=no
    fi
done
if [ "$up_to_date" = yes ]; then
    exit 0
fi

# Every host name of the hosts file (address lines, comments dropped), then the address itself.
san="$(sed -e 's/#.*//' "$hosts" | awk 'NF > 1 { for (i = 2; i <= NF; i++) print "dns:" $i }' | sort -u | paste -sd, -),ip:127.0.0.1"

tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -startdate -1d \
    -dname "CN=Replacement server, OU=stubs, O=eventmobile" \
    -ext "san=$san" -ext "eku=serverAuth" -ext "ku=digitalSignature,keyEncipherment" \
    -keystore "$tmp/keystore.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
keytool -exportcert -rfc -alias stubserver -keystore "$tmp/keystore.p12" -storepass "$pass" \
    -file "$tmp/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubserver -file "$tmp/server.crt" \
    -keystore "$tmp/truststore.p12" -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
mv -f "$tmp/keystore.p12" "$tmp/truststore.p12" "$tmp/server.crt" "$out/"
echo "made $out/keystore.p12, $out/truststore.p12 and $out/server.crt (password $pass)"
