#!/usr/bin/env bash
# Test MQTT broker for the app: Debian's mosquitto (the real served broker, not a stand-in) with a TLS
# listener on 127.0.0.1:8883 and a throwaway test CA. Not for production.
#
# Usage: bash stubs/mqtt/start-broker.sh DIR   (e.g. target/mqtt)
# Once per DIR it makes ca.crt/ca.key, server.crt/server.key (SAN IP:127.0.0.1, DNS:localhost, signed by
# the CA), truststore.p12 (the CA, PKCS12, password "changeit", for the JVM's javax.net.ssl.trustStore)
# and mosquitto.conf; then it starts mosquitto in the background (pid in DIR/mosquitto.pid, log in
# DIR/mosquitto.log) unless something already listens on 127.0.0.1:8883, and waits until the port accepts.
# Anonymous clients are allowed and no password file is set, so any username/password is accepted.
# Stop it with: bash stubs/mqtt/stop-broker.sh DIR
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
mkdir -p "$1"
dir=$(cd "$1" && pwd)

listening() { (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; }

if [ ! -f "$dir/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Vending test CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -keyout "$dir/ca.key" -out "$dir/ca.crt" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" \
    -keyout "$dir/server.key" -out "$dir/server.csr" 2>/dev/null
  printf '%s\n' "subjectAltName=IP:127.0.0.1,DNS:localhost" "extendedKeyUsage=serverAuth" \
    "keyUsage=critical,digitalSignature,keyEncipherment" > "$dir/server.ext"
  openssl x509 -req -in "$dir/server.csr" -CA "$dir/ca.crt" -CAkey "$dir/ca.key" -CAcreateserial \
    -days 3650 -extfile "$dir/server.ext" -out "$dir/server.crt" 2>/dev/null
  rm -f "$dir/server.csr" "$dir/server.ext" "$dir/ca.srl"
  keytool -importcert -noprompt -alias vending-test-ca -file "$dir/ca.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# "user" names the account running this script, so mosquitto started as root keeps root and can read
# the key; as any other user the option is ignored.
cat > "$dir/mosquitto.conf" <<EOF
listener 8883 127.0.0.1
cafile $dir/ca.crt
certfile $dir/server.crt
keyfile $dir/server.key
allow_anonymous true
persistence false
user $(id -un)
pid_file $dir/mosquitto.pid
log_dest file $dir/mosquitto.log
EOF

if listening; then
  echo "something already listens on 127.0.0.1:8883; not starting mosquitto"
  exit 0
fi
command -v mosquitto >/dev/null || PATH=$PATH:/usr/sbin
mosquitto -d -c "$dir/mosquitto.conf" 2>>"$dir/mosquitto.log"
for _ in $(seq 100); do
  listening && { echo "mosquitto on 127.0.0.1:8883 (pid $(cat "$dir/mosquitto.pid" 2>/dev/null))"; exit 0; }
  sleep 0.1
done
echo "mosquitto did not open 127.0.0.1:8883; see $dir/mosquitto.log" >&2
exit 1
