#!/bin/sh
# Unpacks the Android libraries (AARs) that Maven copied to target/aar-files: their classes go in
# with the app's, as in an APK, and their resources, with the app's, to Debian's aapt, which makes
# R for the app and for each library, and the resource package that Robolectric reads (with the
# tests' assets).
# Usage: android-resources.sh <project dir> <target dir> <jar tool> <framework-res.apk>
set -e
base=$1 target=$2 jar=$3 framework=$4
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
libraries="" packages=""
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && "$jar" xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && "$jar" xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt takes an id as <item type="id">, not in aapt2's short <id> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        libraries="$libraries -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" $libraries -A "$base/src/test/assets" -I "$framework" \
    -F "$target/resources.ap_"
