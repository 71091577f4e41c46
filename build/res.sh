#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that maven-dependency-plugin copied
# to target/aar, merges their classes into target/classes (test AARs into target/test-classes),
# generates R with Debian's aapt 1 for the app and every library package that has resources,
# packs the resources apk that Robolectric reads, and writes Robolectric's test_config.properties.
# $1: the framework-res.apk aapt links against.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=(-S src/main/res)
packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    d=${aar%.aar}
    out=$T/classes
    case "$aar" in */test/*) out=$T/test-classes ;; esac
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 wants <item type="id"> where some AARs write <id>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" -A "$T/assets" \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.rallalin.stockcount
PROPS
