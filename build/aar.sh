#!/usr/bin/env bash
# Called by Maven (generate-sources) after the AARs are copied to target/aars{,-test}:
# unpacks them, puts their classes on the class path, runs aapt for R.java and
# target/app.apk, and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD T=$PWD/target gen=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # AAR, folder for its classes
  d=$T/aar/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF'
  done
  return 0
}

res=() pkgs=()
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
for a in "$T"/aars-test/*.aar; do   # AARs only the tests use (androidx.test etc.)
  [ -e "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" "${assets[@]}" -0 wav -J "$gen" --extra-packages "$extra" -F "$T/app.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones
PROPS
