#!/usr/bin/env bash
# Starts the app: the backend and geo stand-ins of stubs/, then DeliveryCopilotApp and MainActivity
# on Robolectric (the host here). What the first screen shows lands in target/start/
# (first-screen.png and first-screen.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
echo "first screen: $(pwd)/target/start/first-screen.png and first-screen.txt"
