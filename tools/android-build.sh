#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks each AAR that Maven copied to target/aars (their classes into one folder that the
# compiler and the tests put on the class path), makes aapt 1 able to read their res/, then
# builds the resource table with aapt (R classes of the libraries, resources.ap_) and the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
package=com.draritro.copilot

unpacked=$target/aar
classes=$target/aar-classes
gen=$target/generated-sources/aapt
extra_res=$target/generated-res
rm -rf "$unpacked" "$classes" "$gen" "$extra_res"
mkdir -p "$target/aapt" "$unpacked" "$classes" "$gen" "$extra_res/font" "$target/android-test-config/com/android/tools"

# The app's font ships as a copy of the one Debian's fonts-jetbrains-mono installs.
cp /usr/share/fonts/truetype/jetbrains-mono/JetBrainsMono-Regular.ttf "$extra_res/font/jetbrains_mono.ttf"

res_args=(-S "$base/src/main/res" -S "$extra_res")
extra_packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$dir/res" -path '*/color*/*.xml' -exec sed -i -E 's#android:lStar="[^"]*"##g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        extra_packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# There is no manifest merger: the placeholder the manifest uses is filled in here.
manifest=$target/AndroidManifest.xml
sed "s/\${applicationId}/$package/g" "$base/src/main/AndroidManifest.xml" > "$manifest"
# framework-res of API 29 has no name for foregroundServiceType="specialUse" (API 34): aapt links
# a copy without it, and Robolectric reads the whole manifest.
sed '/android:foregroundServiceType=/s/ android:foregroundServiceType="[^"]*"//' "$manifest" > "$target/aapt/AndroidManifest.xml"
assets=$base/src/main/assets
mkdir -p "$assets"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" -I "$framework_res" "${res_args[@]}" -A "$assets" \
    --extra-packages "$(IFS=:; echo "${extra_packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"

# The app's own R stands in src/main/java with the ids that res/values/public.xml pins.
rm -f "$gen/${package//.//}/R.java"

cat > "$target/android-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=$package
PROPS
