#!/usr/bin/env bash
# Starts the app's console (README): builds, then runs MainActivity under Robolectric with commands
# read from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile=target/console.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "$(cat target/console.classpath):target/classes:target/test-classes:target/aar-jars/*" \
  com.fendeto.console.Console
