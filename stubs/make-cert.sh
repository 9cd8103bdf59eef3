#!/bin/sh
# STAND-IN certificate: makes stubs/out/standin.key/.crt (self-signed CA for every host in stubs/hosts, with
# wildcards) and stubs/out/truststore.jks (JKS, storepass changeit) for -Djavax.net.ssl.trustStore. Only if missing.
set -e
cd "$(dirname "$0")"
mkdir -p out
[ -f out/standin.crt ] && [ -f out/standin.key ] && [ -f out/truststore.jks ] && exit 0
rm -f out/standin.crt out/standin.key out/truststore.jks
{
  printf '[req]\ndistinguished_name=dn\nx509_extensions=v3\nprompt=no\n[dn]\nCN=local-standin\n[v3]\n'
  printf 'basicConstraints=critical,CA:TRUE\nkeyUsage=critical,digitalSignature,keyEncipherment,keyCertSign\n'
  printf 'extendedKeyUsage=serverAuth\nsubjectAltName=@alt\n[alt]\nIP.1=127.0.0.1\n'
  { grep -v '^#' hosts | tr ' ' '\n' | grep -v '^127\.' | grep .
    printf '%s\n' '*.example' '*.prmz.ir' '*.prdl.ir' '*.rozup.ir' '*.uupload.ir' '*.uptrailer.ir' '*.googleapis.com' '*.firebaseio.com'
  } | sort -u | awk '{ printf "DNS.%d=%s\n", NR, $0 }'
} > out/san.cnf
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -config out/san.cnf -keyout out/standin.key -out out/standin.crt 2>/dev/null
keytool -importcert -noprompt -alias standin -file out/standin.crt -keystore out/truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
echo "make-cert: out/standin.crt and out/truststore.jks"
