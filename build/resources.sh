#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, links the app's and their resources with
# Debian's aapt into R classes and a resources apk, and writes Robolectric's test config.
# $1 is the compile class path.
set -euo pipefail
out=target
rm -rf "$out/aar" "$out/aar-classes" "$out/r"
mkdir -p "$out/aar" "$out/aar-classes" "$out/r" "$out/classes" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out/aar-classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 only reads ids declared as <item type="id" .../>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/r" -F "$out/resources.apk"
# R, and the support-library name that dirchooser's classes extend, must be on Kotlin's class path.
javac -nowarn -cp "$1:$out/aar-classes" -d "$out/classes" $(find "$out/r" stubs -name '*.java')
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.welnotec.apkextractor
PROPERTIES
