#!/usr/bin/env bash
# Starts the app under Robolectric with the server stand-in up (see README, "Start").
# Usage: ./start.sh            the app from its launcher (SplashActivity)
#        ./start.sh NameOfActivity   that screen instead
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dtest.redirect=false -Dstart.screen="${1:-}"
echo "Screens written to target/screens/"
