#!/bin/bash
# Starts the orchestration stand-in and launches the app under Robolectric; prints the first screen.
set -euo pipefail
cd "$(dirname "$0")"
MAVEN_OPTS="${MAVEN_OPTS:-} -Djdk.net.hosts.file=$PWD/stubs/hosts" mvn -B -q test-compile exec:java -Dexec.mainClass=com.dalraria.StartApp -Dexec.classpathScope=test "$@"
