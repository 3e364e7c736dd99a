#!/usr/bin/env bash
# Copies src/main/java to target/main-src, leaving out the files named in the pom's <excluded.sources> (paths under src/main/java).
set -euo pipefail
BASE=$1; T=$2; EXCLUDED=${3:-}
rm -rf "$T/main-src"; mkdir -p "$T"
cp -r "$BASE/src/main/java" "$T/main-src"
n=0
for f in $EXCLUDED; do rm -f "$T/main-src/$f"; n=$((n+1)); done
echo "main-sources: $n files left out"
