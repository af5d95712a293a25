#!/bin/bash
# Build step (generate-sources): unpacks each AAR's classes onto the class path, links the app's and the AARs'
# resources with Debian's aapt into R.java and the resources apk Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for a in $T/support/*.aar; do
  unzip -p "$a" classes.jar > $T/support.jar
  unzip -qo $T/support.jar -d $T/classes
done
for j in $T/support/*.jar; do unzip -qo "$j" -d $T/classes; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --custom-package com.rensatix.android.visalia --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
