#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/files, puts the classes of their classes.jar into
# target/classes (Maven puts no AAR on a class path, but that folder is on every one), and runs aapt once
# over the app's resources and every AAR's res/: R for the app and each library, and the resource
# APK that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
out=target/aar
rm -rf "$out/unpacked" "$out/test-config" target/generated-sources/r
mkdir -p "$out/unpacked" target/classes "$out/test-config/com/android/tools" target/generated-sources/r

res_args=(-S src/main/res)
packages=()
for aar in "$out"/files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" \
    -I "$framework_res" \
    --extra-packages "$extra" \
    -J target/generated-sources/r \
    -F "$out/resources.ap_"
# com.welnonia.miqarerx.Manifest is the app's own class.
rm -f target/generated-sources/r/com/welnonia/miqarerx/Manifest.java

echo "android_resource_apk=$(pwd)/$out/resources.ap_" > "$out/test-config/com/android/tools/test_config.properties"
echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml" >> "$out/test-config/com/android/tools/test_config.properties"
