#!/bin/sh
# Start the app: run the manifest's launcher activity under Robolectric (no emulator, no SDK).
#   ./run.sh                                  dump the view tree, write target/run/app.png
#   ./run.sh click button text message shot target/run/clicked.png
#   ./run.sh -i                               read commands from standard input
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
    com.ixneren.slideshow.RunApp "$@"
