#!/bin/bash
# Android steps Maven has no plugin for: unpack the AARs, compile the AIDL files, run aapt.
# Usage: android.sh <project dir> <target dir>
set -e
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/generated-sources/aidl" \
         "$target/test-classes/com/android/tools"

resargs=(); packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt 1 takes <item type="id"> where some AARs write <id>
        [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# test-only AARs (androidx.test monitor ...): their classes go on the test class path
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$target/test-aar.jar" && unzip -q -o "$target/test-aar.jar" -d "$target/test-classes"
done
rm -rf "$target/test-aar.jar" "$target/classes/META-INF" "$target/test-classes/META-INF"

find "$base/src/main/aidl" -name '*.aidl' | while read -r f; do
    aidl -I"$base/src/main/aidl" -o"$target/generated-sources/aidl" "$f"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resargs[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -I "$framework" -F "$target/resources.ap_"

# Robolectric finds the app's resources through this file
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.teltatra.incheonjavataxi
PROPS
