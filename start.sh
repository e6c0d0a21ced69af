#!/bin/sh
# Starts the app in its host: builds it pointed at the stand-in server, starts the stand-in server
# (stubs/) as a process on 127.0.0.1:8765, runs the launcher activity under Robolectric and saves
# a picture of the screen to target/start.png.
set -e
cd "$(dirname "$0")"
HOST=http://127.0.0.1:8765
mvn -B -q test-compile -Dweb.host=$HOST
# the stand-in reads and writes JSON with org.json, from the android-all jar that the build uses
mvn -B -q dependency:build-classpath -DincludeArtifactIds=android-all -Dmdep.outputFile=target/stand-in.classpath
java -cp "target/test-classes:$(cat target/stand-in.classpath)" standin.StandInServer 8765 stubs/data.txt &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q surefire:test -Dweb.host=$HOST -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "screen: target/start.png"
