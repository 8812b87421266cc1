#!/bin/sh
# Unpacks the AARs copied by Maven into the class dirs, then runs aapt for R.java and resources.ap_.
set -e
T=target W=target/aar-work
rm -rf $W; mkdir -p $W $T/classes $T/test-classes $T/generated-sources/r
uz() { unzip -qo "$@" -x 'META-INF/*' || [ $? -eq 11 ]; }
set -- -M src/main/AndroidManifest.xml
[ -d src/main/res ] && set -- "$@" -S src/main/res
[ -d src/main/assets ] && set -- "$@" -A src/main/assets
PKGS=
for pair in aars:classes test-aars:test-classes; do
  for a in $T/${pair%%:*}/*.aar; do
    [ -f "$a" ] || continue
    d=$W/$(basename "$a" .aar); uz "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then uz "$j" -d $T/${pair#*:}; fi
    done
    [ "${pair%%:*}" = aars ] || continue
    if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
    if [ -s "$d/R.txt" ]; then PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
  done
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
[ -z "$PKGS" ] || set -- "$@" --extra-packages "$PKGS"
aapt package -f -m --auto-add-overlay "$@" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=it.developing.ico2k2.luckyplayer
P
