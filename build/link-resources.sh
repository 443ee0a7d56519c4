#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes), links their res/ with the app's res/
# through Debian's aapt, writes R for the app and for each library package, and tells Robolectric
# where the linked resources are.
set -euo pipefail
aars=$1 gen=$2 target=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && (cd "$target/classes" && unzip -qo "$d/classes.jar")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$d/res" ] || continue
    # aapt 1 reads neither aapt 2's <id name=".."/> nor the API 31 attribute android:lStar: keep
    # the R field ColorStateListItem_android_lStar through an attribute of that name.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="/<item type="id" name="/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/gcfw.ap_"
python3 "$base/build/add-framework-attr.py" "$target/gcfw.ap_" res/xml/accessibility_config.xml canTakeScreenshot 0x0101060f
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/gcfw.ap_
android_custom_package=ixlalor.gcfw
PROPS
