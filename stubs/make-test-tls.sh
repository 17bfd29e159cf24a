#!/bin/sh
# Test-only TLS material for the stub of the outside services (stubs/online_services.py) and the HTTPS
# WebDAV test server. Writes into DIR:
#   cert.pem, key.pem  one self-signed certificate for lrclib.net, itunes.apple.com, updates.example,
#                      localhost and 127.0.0.1 (kept while it exists)
#   truststore.p12     a PKCS12 trust store holding that certificate, readable without a password
#   hosts              those names mapped to ADDRESS (default 127.0.0.1)
# Usage: make-test-tls.sh DIR [ADDRESS]. The test JVM then takes -Djdk.net.hosts.file=DIR/hosts
#   -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Dstub.tls.dir=DIR
set -eu
dir=$1
address=${2:-127.0.0.1}
mkdir -p "$dir"
if [ ! -f "$dir/cert.pem" ] || [ ! -f "$dir/key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=ycmusics-test-services \
        -addext "subjectAltName=DNS:lrclib.net,DNS:itunes.apple.com,DNS:updates.example,DNS:localhost,IP:127.0.0.1" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
    out=$(keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
        -importcert -noprompt -alias test-services -file "$dir/cert.pem" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit 2>&1) || { echo "$out" >&2; exit 1; }
fi
printf '%s lrclib.net itunes.apple.com updates.example localhost\n' "$address" > "$dir/hosts"
