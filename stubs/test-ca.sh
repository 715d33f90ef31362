#!/bin/sh
# Test CA for the HTTPS stand-ins, not production code. Writes into DIR (again only when this script is newer):
#   ca.p12         the CA's key (CN=SYVOLIX test CA)
#   truststore.p12 the CA certificate alone; the JVM trusts it through javax.net.ssl.trustStore
#   servers.p12    key "server" with a certificate from the CA naming every stand-in host
# Store password: changeit. Usage: test-ca.sh DIR
set -e
dir=$1
[ "$dir/servers.p12" -nt "$0" ] && exit 0
mkdir -p "$dir"
cd "$dir"
rm -f ca.p12 truststore.p12 servers.p12 ca.pem server.pem
k="keytool -storepass changeit -keypass changeit"
$k -genkeypair -keystore ca.p12 -alias ca -dname "CN=SYVOLIX test CA" -keyalg EC -validity 3650 -ext bc:c
$k -exportcert -keystore ca.p12 -alias ca -rfc -file ca.pem
$k -importcert -keystore truststore.p12 -alias ca -file ca.pem -noprompt
$k -genkeypair -keystore servers.p12 -alias server -dname "CN=SYVOLIX stand-ins" -keyalg EC -validity 3650
$k -certreq -keystore servers.p12 -alias server \
  | $k -gencert -keystore ca.p12 -alias ca -validity 3650 -rfc -outfile server.pem \
      -ext san=dns:updates.example,dns:reports.example,dns:api.themoviedb.org,dns:image.tmdb.org -ext eku=serverAuth
$k -importcert -keystore servers.p12 -alias ca -file ca.pem -noprompt
$k -importcert -keystore servers.p12 -alias server -file server.pem
