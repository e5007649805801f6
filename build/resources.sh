#!/usr/bin/env bash
# Before compile: puts the classes of the AARs Maven fetched on the class paths, builds the editor's
# assets from the npm registry, compiles res with Debian's aapt (R for the app and every library)
# and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=()
pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$T/classes
    case $(basename "$aar") in androidx.test.*) out=$T/test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

cp -r stubs/assets/. "$T/assets/"
if [ ! -d "$T/npm/node_modules/summernote" ]; then
    npm install --silent --no-save --no-package-lock --prefix "$T/npm" jquery@3.7.1 summernote@0.9.1
fi
cp "$T/npm/node_modules/jquery/dist/jquery.min.js" \
   "$T/npm/node_modules/summernote/dist/summernote-lite.min.js" \
   "$T/npm/node_modules/summernote/dist/summernote-lite.min.css" "$T/assets/rtexteditor/"

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.MineVel
PROPS
