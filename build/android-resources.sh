#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) from the project root.
# Usage: android-resources.sh AAR_DIR CLASSES_DIR R_DIR RESOURCES_AP FRAMEWORK_RES
# Unpacks each AAR copied into AAR_DIR into its own folder, puts its classes into CLASSES_DIR, and
# runs aapt to make R (for the app and for each AAR that has resources) and the resource package
# that Robolectric loads.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5

packages=
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
rm -rf "$classes/META-INF"

mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$aars/com.android.support.appcompat-v7/res" \
    -S "$aars/com.android.support.support-compat/res" \
    -S "$aars/com.android.support.coordinatorlayout/res" \
    -A src/main/assets -I "$framework" \
    -J "$rdir" -F "$apk" \
    --extra-packages "${packages#:}"
