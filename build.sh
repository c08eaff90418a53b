#!/usr/bin/env bash
# Builds every module and runs all tests on the JDK 25 under /usr/lib/jvm; extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)"
export JAVA_HOME
exec mvn -B verify "$@"
