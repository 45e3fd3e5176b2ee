#!/usr/bin/env bash
# Generates R.java for the app and the support libraries, packs the resources and assets for
# Robolectric, and puts the support libraries' classes beside the app's compiled classes.
set -euo pipefail
t=target
mkdir -p $t/generated-sources/r $t/classes src/main/assets
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$a")")
  # unzip exits 11 when a jar has no META-INF to leave out
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes || [ $? -eq 11 ]; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $t/resources.ap_
