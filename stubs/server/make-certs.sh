#!/bin/sh
# Remakes the stub servers' TLS material (a stand-in of the chat proxy's and web servers'
# certificates): stubs/server.p12 (key + self-signed cert, password "stubpass"), stubs/server.pem,
# stubs/truststore.p12 (the cert only, no password needed, for -Djavax.net.ssl.trustStore) and the
# app's BKS trust store src/main/res/raw/trustedstore (passphrase KEYSTORE_PASSPHRASE).
# Run from the repository root. Needs keytool and bcprov-jdk18on in the local Maven repository.
set -e
BCPROV=$(ls ~/.m2/repository/org/bouncycastle/bcprov-jdk18on/*/bcprov-jdk18on-*.jar | tail -1)
SAN="dns:chatapp.example,dns:*.chatapp.example,dns:tcp-proxy1.chatapp.example,dns:pingback.chatapp.example"
SAN="$SAN,dns:ggw.chatapp.example,dns:updates.chatapp.example,dns:www.googleapis.com,dns:graph.facebook.com"
SAN="$SAN,dns:www.bugsense.com,dns:localhost,ip:127.0.0.1"
rm -f stubs/server.p12 stubs/server.pem stubs/truststore.p12 src/main/res/raw/trustedstore
mkdir -p src/main/res/raw
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 7300 \
  -dname "CN=chatapp.example, O=Stub Chat Servers" -ext "SAN=$SAN" \
  -keystore stubs/server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
keytool -exportcert -rfc -alias stub -keystore stubs/server.p12 -storepass stubpass -file stubs/server.pem
# no cert encryption and no MAC, so the JVM loads it without -Djavax.net.ssl.trustStorePassword
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias stub -file stubs/server.pem \
  -keystore stubs/truststore.p12 -storetype PKCS12 -storepass changeit
keytool -importcert -noprompt -alias stub -file stubs/server.pem \
  -keystore src/main/res/raw/trustedstore -storetype BKS -storepass KEYSTORE_PASSPHRASE \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV"
