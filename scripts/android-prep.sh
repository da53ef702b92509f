#!/bin/bash
# Android resource/AAR step for a Maven build without the Android Gradle Plugin.
# 1. unpack each AAR copied by maven-dependency-plugin (target/aar-files/*.aar) to target/aars/<name>/
# 2. unzip each AAR's classes.jar and libs/*.jar into target/classes (so kotlinc/javac/surefire see them)
# 3. run Debian's aapt (aapt1) against API 29 framework-res: R.java for the app and every library
#    package (--extra-packages) into target/generated-sources/r, and the binary resources
#    apk target/app-res.ap_ that Robolectric reads (via com/android/tools/test_config.properties)
set -euo pipefail
cd "${1:-.}"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Jetifier: rewrite support-library references (android.support.*) in AARs to AndroidX
if [ -d target/jetifier ] && [ -d target/aar-files ]; then
  java -cp "target/jetifier/*" scripts/Jetify.java target/aar-files
fi

mkdir -p target/aars target/classes
for aar in target/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=target/aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && python3 scripts/fix-aar-res.py "$dir/res"
  fi
done
python3 scripts/aar-classes.py target/classes target/aars/*/

GEN=target/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
S_ARGS=(-S src/main/res)
PKGS=()
for dir in target/aars/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    S_ARGS+=(-S "$dir/res")
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]:-}")
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -A src/main/assets \
  "${S_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F target/app-res.ap_
