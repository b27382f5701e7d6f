#!/usr/bin/env bash
# Starts (start) or stops (stop) the loopback stand-ins of the internet services the app calls
# (stubs/server/Stubs.java); makes their TLS certificate and the test JVM's trust store in target/.
set -e
cd "$(dirname "$0")/.."
T=target; PID=$T/stubs.pid
stop() { [ -f $PID ] && kill "$(cat $PID)" 2>/dev/null || true; rm -f $PID; sleep 0.3; }
case "$1" in
  stop) stop ;;
  start)
    stop
    mkdir -p $T
    SAN=dns:ipinfo.io,dns:haveibeenpwned.com,dns:www.shop.test
    if [ "$(cat $T/stubs.san 2>/dev/null)" != "$SAN" ]; then
      rm -f $T/stubs.p12 $T/trust.p12
      keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext SAN=$SAN -keystore $T/stubs.p12 -storetype PKCS12 \
        -storepass changeit -keypass changeit >/dev/null 2>&1
      keytool -exportcert -rfc -alias stubs -keystore $T/stubs.p12 -storepass changeit -file $T/stubs.cer >/dev/null 2>&1
      keytool -importcert -noprompt -alias stubs -file $T/stubs.cer -keystore $T/trust.p12 -storetype PKCS12 \
        -storepass changeit >/dev/null 2>&1
      echo "$SAN" > $T/stubs.san
    fi
    rm -rf $T/stubs-classes
    javac -nowarn -d $T/stubs-classes stubs/server/*.java
    nohup java -cp $T/stubs-classes Stubs stubs/server $T/stubs.p12 > $T/stubs.log 2>&1 &
    echo $! > $PID
    for i in $(seq 1 100); do grep -q "^ready" $T/stubs.log 2>/dev/null && exit 0; sleep 0.2; done
    cat $T/stubs.log; exit 1 ;;
esac
