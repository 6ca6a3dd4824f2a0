#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths) and compiles the
# resources with Debian's aapt into the R classes and target/resources.apk, which Robolectric reads.
# Usage: android-build.sh <aar dir> <R source dir> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 framework=$3

unpack() { # <folder of .aar files> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local d=${aar%.aar}
        rm -rf "$d" && unzip -qo "$aar" -d "$d"
        # exit code 11: the jar has no META-INF to leave out
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
    done
}
mkdir -p target/classes target/test-classes "$gen"
unpack "$aars/main" target/classes
unpack "$aars/test" target/test-classes

res=()
for d in "$aars"/main/*/; do if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi; done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -J "$gen" -F target/resources.apk
