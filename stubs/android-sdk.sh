#!/usr/bin/env bash
# Stand-in for the Android SDK: lays out, from served packages, the part of an SDK that the
# Android Gradle plugin 2.3.0 needs to build the example (build-tools 29.0.3, platform 16).
# Needs Debian's android-sdk-build-tools and android-framework-res, and Maven.
# Usage: stubs/android-sdk.sh [DIR]   (default: stubs/android-sdk)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
sdk=${1:-$here/android-sdk}
tools=$sdk/build-tools/29.0.3
platform=$sdk/platforms/android-16
[ -f "$platform/build.prop" ] && exit 0
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

mkdir -p "$sdk/build-tools" "$platform"
rm -rf "$tools"
cp -rL /usr/lib/android-sdk/build-tools/29.0.3 "$tools"
mkdir -p "$tools/lib"
for artifact in com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3 com.google.android:android:4.1.1.4; do
  mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$tmp" -Dmdep.stripVersion=true
done
cp "$tmp/dalvik-dx.jar" "$tools/lib/dx.jar"

# android.jar: the platform's classes, its framework resources, and the java.base classes.
mkdir -p "$tmp/jar" "$tmp/jmod"
(cd "$tmp/jar" && unzip -q -o "$tmp/android.jar" \
  && unzip -q -o /usr/share/android-framework-res/framework-res.apk resources.arsc AndroidManifest.xml)
(cd "$tmp/jmod" && jmod extract "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}/jmods/java.base.jmod")
cp -r "$tmp/jmod/classes/java" "$tmp/jmod/classes/javax" "$tmp/jar/"
(cd "$tmp/jar" && jar cf "$platform/android.jar" .)

printf 'Pkg.Desc=Android SDK Platform 16\nPkg.Revision=1\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1\n' > "$platform/source.properties"
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\nro.build.version.codename=REL\n' > "$platform/build.prop"
echo "Android SDK stand-in laid out in $sdk"
