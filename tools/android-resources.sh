#!/usr/bin/env bash
# What Android's build does for this Maven build: puts each AAR's classes on the class paths, links
# the app's and the libraries' resources with the assets through aapt2, compiles R, and tells
# Robolectric where the resource package is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/res"
mkdir -p "$t/res/aar" "$t/res/flat" "$t/res/gen" "$t/classes" "$t/test-classes/com/android/tools"
links=()
packages=()
for scope in main test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar)
    dir=$t/res/aar/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"; done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      # framework-res (API 29) has no android:lStar
      grep -rl 'lStar' "$dir/res" | xargs -r sed -i '/lStar/d' || true
      aapt2 compile --dir "$dir/res" -o "$t/res/flat/$name.zip"
      links+=(-R "$t/res/flat/$name.zip")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o "$t/res/flat/app.zip"
  links+=(-R "$t/res/flat/app.zip")
fi
extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
aapt2 link -o "$t/res/resources.ap_" -I "$fw" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java "$t/res/gen" "${extra[@]}" -A src/main/assets "${links[@]}"
find "$t/res/gen" -name '*.java' > "$t/res/gen/sources.txt"
if [ -s "$t/res/gen/sources.txt" ]; then javac -nowarn -d "$t/classes" @"$t/res/gen/sources.txt"; fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/res/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralnomex.app
PROPS
