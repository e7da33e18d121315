#!/bin/sh
# Run by Maven (generate-sources) after the AARs are copied to target/aars. Maven puts no AAR on a
# class path, so each AAR's classes.jar and libs/*.jar are unpacked into target/classes. Then
# Debian's aapt compiles the app's resources with those of the AARs that hold any: R.java for the
# app and each such AAR package goes to target/generated-sources/r, the resources to
# target/resources.ap_ (read by Robolectric through test_config.properties).
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/tmp
RES=""
PACKAGES=""
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  --extra-packages "${PACKAGES#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
