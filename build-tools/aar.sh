#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into <target>/aar/{main,test}: their
# classes (classes.jar and libs/*.jar) go into target/classes, the test-only ones into
# target/test-classes. Then aapt makes R for the app and for every library whose code uses its
# own R, and the resource APK that Robolectric reads (target/resources.ap_).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$target/classes
    if [ ! -e "$target/aar/main/$name.aar" ]; then out=$target/test-classes; fi
    [ -d "$work/$name" ] && continue
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    [ -d "$work/$name/res" ] && res_dirs+=(-S "$work/$name/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
    if [ -f "$work/$name/classes.jar" ] && unzip -p "$work/$name/classes.jar" | grep -ac "${package//.//}/R\\$" >/dev/null; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
