#!/bin/bash
# Builds the app and runs its tests under Robolectric, with the backend stand-in started first
# and stopped after, also when the tests fail.
cd "$(dirname "$0")/.."
bash stubs/backend/start.sh || exit 1
mvn -B test "$@"
rc=$?
bash stubs/backend/stop.sh
exit $rc
