#!/usr/bin/env bash
# Builds the stand-in SDK modules (core, okhttp3, volley; the maker's SDK can't be had here) and
# installs them into the local Maven repository under the coordinates of /config/default.yaml.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for module in core okhttp3 volley; do
  mkdir -p "$tmp/$module"
  javac -nowarn --release 7 -cp "$tmp/core" -d "$tmp/$module" $(find "$here/$module" -name '*.java') 2>&1 | grep -v 'warning' || true
  jar cf "$tmp/sdk-$module.jar" -C "$tmp/$module" .
  mvn -B -q install:install-file -Dfile="$tmp/sdk-$module.jar" -DgroupId=io.embrace \
    -DartifactId="sdk-$module" -Dversion=1.0.0 -Dpackaging=jar
done
echo "SDK stand-in modules installed."
