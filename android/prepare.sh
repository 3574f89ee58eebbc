#!/usr/bin/env bash
# The Android Gradle plugin's part of the build, for Maven: puts the AARs' classes on the class
# paths, links the app's, Capacitor's and the AARs' resources with Debian's aapt into one resource
# package (target/app.ap_, with Capacitor's native-bridge.js among its assets), writes the library
# packages' R classes, and tells Robolectric where the package and the manifest are.
# The app's own R is src/main/java/com/ixlara/erp/R.java; res/values/public.xml pins its ids.
# Usage: prepare.sh TARGET_DIR CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android

if [ ! -f "$work/unpacked" ]; then
    rm -rf "$work"
    mkdir -p "$work/aar" "$target/classes" "$target/test-classes"
    # The test folder holds every AAR; those also in the main folder go to the main classes.
    for aar in "$target"/aars/test/*.aar; do
        name=$(basename "$aar" .aar)
        dest=$target/test-classes
        [ -f "$target/aars/main/$name.aar" ] && dest=$target/classes
        unzip -q -o "$aar" -d "$work/aar/$name"
        [ -f "$work/aar/$name/classes.jar" ] && unzip -q -o "$work/aar/$name/classes.jar" -d "$dest"
        if [ "$dest" = "$target/test-classes" ]; then
            rm -rf "$work/aar/$name/res"
        elif [ -d "$work/aar/$name/res" ]; then
            # aapt v1 does not know the <id name="X"/> shorthand.
            find "$work/aar/$name/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        fi
    done
    touch "$work/unpacked"
fi

resources=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for res in "$work"/aar/*/res; do
    resources+=(-S "$res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$res")/AndroidManifest.xml" | head -n 1)
done

rm -rf "$work/gen"
mkdir -p "$work/gen"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$target/aars/android-all-link.jar" -A "$capacitor/assets" -J "$work/gen" \
    --extra-packages "$packages" -F "$target/app.ap_"
# The app's R is the committed one.
rm "$work/gen/com/ixlara/erp/R.java"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources"
mv "$work/gen" "$target/generated-sources/r"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ixlara.erp
CONFIG
