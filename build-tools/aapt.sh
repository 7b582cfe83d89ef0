#!/bin/sh
# Unpacks every AAR dependency (classes into target/classes, resources beside) and runs Debian's aapt
# once over the app's resources and the AARs' resources, writing R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aars target/generated-sources/r
S_ARGS=""
PKGS=""
for aar in target/aar/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=target/aars/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    v="$dir/res/values/values.xml"
    if [ -f "$v" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$v"
    fi
    S_ARGS="$S_ARGS -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S_ARGS \
  --extra-packages "$PKGS" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
