#!/usr/bin/env bash
# Unpacks every AAR Maven resolved and runs aapt 1 over app + library resources.
# Library res dirs go to aapt in file-name order (groupId.artifactId); the app's res come first and win.
# Run by exec-maven-plugin from the project base dir after dependency:copy-dependencies
# has put runtime AARs in target/aar/main and all (incl. test-scope) AARs in target/aar/all.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  [ "$(id -u)" = 0 ] || { echo "aapt/framework-res/unzip missing: run ./install-deps.sh as root" >&2; exit 1; }
  ./install-deps.sh
fi

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=(-S src/main/res) pkgs=()
[ -d src/main/assets ] && res_args+=(-A src/main/assets)   # binary mode: assets live in the .ap_
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then
    out="$T/classes"                                  # main code + runtime
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  else
    out="$T/test-classes"                             # test-scope AARs (androidx.test:monitor, ...)
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# With a <permission> in the manifest aapt also writes Manifest.java (app + every extra package);
# the app has a hand-written com.aldevex.myworld.Manifest, so drop the generated ones.
find "$T/generated-sources/r" -name Manifest.java -delete

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
