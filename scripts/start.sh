#!/usr/bin/env bash
# The start command: builds the app, then opens it under Robolectric with this machine's stand-ins
# (stubs/host/Start) and carries out the steps given as arguments, printing each screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.host.Start "$@"
