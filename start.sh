#!/usr/bin/env bash
# Builds the app and runs it in Robolectric as a device would (src/host/java/com/cylenor/rktv2/host/Host.java).
# Host actions come one per line from the file given as $1, or from standard input.
# HOST_PERMISSIONS=deny answers the app's permission requests with Deny.
# The signage server stand-in (stubs/server) listens on 127.0.0.1:${SIGNAGE_PORT:-8090} and serves ${SIGNAGE_DIR:-target/signage}.
set -e
cd "$(dirname "$0")"
mvn -q test-compile >&2 </dev/null
exec java -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false \
    -Dhost.permissions="${HOST_PERMISSIONS:-allow}" \
    -Dhost.server.port="${SIGNAGE_PORT:-8090}" -Dhost.server.dir="${SIGNAGE_DIR:-target/signage}" \
    -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" \
    com.cylenor.rktv2.host.Host "$@"
