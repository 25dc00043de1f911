#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources). Maven puts no AAR on a class path, so this unpacks the AARs
# that the build copied to target/aar: each one's classes go beside the app's (a test library's beside the
# tests'), and the app's res/ is linked with every library's in one aapt run, which writes the R classes,
# compiled here, and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res=(-S src/main/res)
packages=()

unpack() { # AAR, folder, classes folder
    rm -rf "$2" && mkdir -p "$2" "$3"
    (cd "$2" && jar xf "$1")
    if [ -f "$2/classes.jar" ]; then (cd "$3" && jar xf "$2/classes.jar"); fi
}

for aar in "$target"/aar/test/*.aar; do
    unpack "$aar" "$target/aar/unpacked/$(basename "$aar" .aar)" "$target/test-classes"
done
for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unpack "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no short <id name="…"/> tag
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name R.java)
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
