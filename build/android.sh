#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, links the app's and the
# AARs' resources with Debian's aapt2 into target/resources.ap_, compiles R and tells Robolectric
# where the apk and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/res-flat" "$t/gen"
mkdir -p "$t/aar/x" "$t/res-flat" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && dest=$t/classes
  d=$t/aar/x/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$t/res-flat/$name.zip"
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# The AARs' resources name attributes and colours newer than Debian's framework-res.apk (Android 10):
# they link against the framework resources of Android 14's android-all jar.
(rm -rf "$t/fw" && mkdir "$t/fw" && cd "$t/fw" && unzip -qo "$t/android-all-14.jar" AndroidManifest.xml resources.arsc \
  && jar cfM0 "$t/framework-res.apk" AndroidManifest.xml resources.arsc)
aapt2 compile --dir src/main/res -o "$t/app-res.zip"
libraries=()
for flat in "$t"/res-flat/*.zip; do libraries+=(-R "$flat"); done
aapt2 link -I "$t/framework-res.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libraries[@]}" -R "$t/app-res.zip" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$t/gen" -o "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.meldetec.gitamite
PROPS
