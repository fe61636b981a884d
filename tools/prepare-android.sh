#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes and builds R classes and resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
stamp=$t/classes/.android-stamp
config=$t/test-classes/com/android/tools/test_config.properties
if [ -f "$stamp" ] && [ -f "$config" ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res $t/aar $t/test-aar -newer "$stamp" | head -1)" ]; then
    exit 0
fi
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-libs $t/generated-sources/r "$(dirname "$config")"
touch "$stamp.new"
res=()
pkgs=com.transition.library
for a in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
done
for a in $t/test-aar/*.aar; do
    unzip -p "$a" classes.jar > $t/test-libs/"$(basename "$a" .aar)".jar
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.EvreTra\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$config"
mv "$stamp.new" "$stamp"
