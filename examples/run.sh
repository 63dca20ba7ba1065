#!/usr/bin/env bash
# README's example: builds, makes the PKCS#12 files, starts the stand-in TSA (and a folder
# server for its CA's CRL) on 127.0.0.1, runs examples/SdkExample.java against the build's
# class path and stops the servers.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(mvn -q -B compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/cp.txt 2>&1) || { echo "$out"; exit 1; }
CP=target/classes:$(cat target/cp.txt)
W=target/example
rm -rf "$W" && mkdir -p "$W/pub"
trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT
wait_for() { for _ in $(seq 150); do grep -q "$1" "$2" && return; sleep 0.2; done; cat "$2"; exit 1; }

# the CA's CRL publication point: a plain folder server on a free port
python3 -u -m http.server -b 127.0.0.1 -d "$W/pub" 0 > "$W/pub.log" 2>&1 &
wait_for "Serving HTTP" "$W/pub.log"
CRL=http://127.0.0.1:$(grep -o "port [0-9]*" "$W/pub.log" | cut -d' ' -f2)/ca.crl

# the TSA's CA and its (empty) CRL, the TSA's certificate (critical EKU timeStamping) and PKCS#12
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$W/ca.key" -out "$W/ca.pem" -days 30 -subj "/CN=Example TSA CA/O=Example/C=IT" \
	-addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
touch "$W/index.txt" && echo 01 > "$W/crlnumber"
printf '[ca]\ndefault_ca=ca\n[ca]\ndatabase=%s\ncrlnumber=%s\ndefault_md=sha256\ndefault_crl_days=30\n' "$W/index.txt" "$W/crlnumber" > "$W/ca.cnf"
openssl ca -gencrl -config "$W/ca.cnf" -keyfile "$W/ca.key" -cert "$W/ca.pem" 2>/dev/null | openssl crl -outform DER -out "$W/pub/ca.crl"
openssl req -newkey rsa:2048 -nodes -keyout "$W/tsa.key" -out "$W/tsa.csr" -subj "/CN=Example TSA/O=Example/C=IT" 2>/dev/null
printf 'extendedKeyUsage=critical,timeStamping\nkeyUsage=critical,digitalSignature\ncrlDistributionPoints=URI:%s\n' "$CRL" > "$W/tsa.ext"
openssl x509 -req -in "$W/tsa.csr" -CA "$W/ca.pem" -CAkey "$W/ca.key" -CAcreateserial -days 30 -extfile "$W/tsa.ext" -out "$W/tsa.pem" 2>/dev/null
openssl pkcs12 -export -inkey "$W/tsa.key" -in "$W/tsa.pem" -certfile "$W/ca.pem" -out "$W/tsa.p12" -passout pass:changeit
# the signer's key and self-signed certificate, and the document
keytool -genkeypair -alias signer -keyalg RSA -keysize 2048 -dname "CN=Example Signer,O=Example,C=IT" \
	-storetype PKCS12 -keystore "$W/signer.p12" -storepass password1 2>/dev/null
echo "A document to sign and time-stamp." > "$W/document.txt"

# the stand-in TSA on a free port; its first line gives the URL
java -cp "$CP" tsaserver.TsaServer "$W/tsa.p12" changeit 0 0 > "$W/tsa.log" 2>&1 &
wait_for "TSA ready" "$W/tsa.log"
URL=$(grep -o "http://127.0.0.1:[0-9]*/tsa" "$W/tsa.log")

java -cp "$CP" examples/SdkExample.java "$W/signer.p12" password1 signer "$W/document.txt" \
	"$URL" 1.3.6.1.4.1.99999.1.1 "$W/ca.pem" "$W"
