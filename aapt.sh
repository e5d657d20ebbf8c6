#!/bin/sh
# Unpacks the AAR libraries into target/classes, then builds R for the app and for each library
# package, and the resource APK that Robolectric reads, with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/unpacked" "$t/classes"
res=""
packages=com.solnono.screenshotbomber
for aar in "$t"/aar/*.aar; do
    dir="$t/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    case "$aar" in *androidx.core.core-*) ;; *) [ -d "$dir/res" ] && res="$res -S $dir/res" ;; esac
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.solnono.screenshotbomber
END
