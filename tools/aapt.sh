#!/bin/sh
# Runs at generate-sources (exec-maven-plugin). $1 = target dir, $2 = app package.
# 1) unzip each AAR that maven-dependency-plugin copied to $1/aar-files
# 2) merge its classes.jar (+ libs/*.jar) into $1/classes (so javac and surefire see them)
# 3) aapt: R.java for the app + every AAR package, and the resource apk for Robolectric
set -eu
mkdir -p "$1"; T=$(cd "$1" && pwd); PKG=$2
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"
RES="-S src/main/res"; EXTRA=""
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt2-built AARs write <id name=".."/>; aapt (v1) only reads <item type="id" ../>
    # and a framework attr given a format again counts as a new definition
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
    # aapt (v1) needs forward id references in layouts written as @+id
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml $RES -I "$FW" \
  -J "$T/generated-sources/r" --custom-package "$PKG" --extra-packages "${EXTRA#:}" \
  -F "$T/app.ap_"
B=$(pwd)
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$PKG
P
