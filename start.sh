#!/usr/bin/env bash
# Starts the app under Robolectric against the stub API server and prints what the main screen shows.
set -euo pipefail
cd "$(dirname "$0")"
bash .ci/install
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
