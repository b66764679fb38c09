#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric with its stand-ins
# (src/test/java/cyveto/app/Launcher.kt). Usage: ./start.sh LAT LON ALT [COMMAND-FILE]
# Without a file, commands are read from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.security.manager=allow \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" cyveto.app.Launcher "$@"
