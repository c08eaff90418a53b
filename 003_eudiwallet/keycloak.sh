#!/usr/bin/env bash
# Starts Keycloak 26.2.5 with the 003 extension on 127.0.0.1: dev mode, in-memory database, realm
# 'eudiwallet' imported from src/main/keycloak at every start. If the provider is not installed yet,
# it first builds it (Maven fetches keycloak-quarkus-dist, unpacks it under target/ and puts the
# provider jar and the jars it needs into providers/).
# Ports: KEYCLOAK_PORT (default 18000) for HTTP, KEYCLOAK_PORT+1 for management.
# Admin console user: admin / admin. Further arguments go to kc.sh start-dev.
set -euo pipefail
cd "$(dirname "$0")"
JDK25=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1 || true)
export JAVA_HOME="${JDK25:-${JAVA_HOME:-}}"
KC_HOME=target/keycloak-26.2.5
if ! ls "$KC_HOME"/providers/eudiwallet-keycloak-*.jar > /dev/null 2>&1; then
  (cd .. && mvn -B -q -pl 003_eudiwallet -am package -DskipTests)
fi
PORT="${KEYCLOAK_PORT:-18000}"
export KC_BOOTSTRAP_ADMIN_USERNAME="${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}"
export KC_BOOTSTRAP_ADMIN_PASSWORD="${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}"
export JAVA_OPTS_APPEND="-Dnet.bytebuddy.experimental=true -Xmx1g"
exec "$KC_HOME/bin/kc.sh" start-dev --features=dpop,transient-users \
  --http-host=127.0.0.1 --http-port="$PORT" --http-management-port=$((PORT + 1)) \
  --db=dev-mem --import-realm "$@"
