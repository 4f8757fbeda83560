#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Cordova's framework source from npm, the AARs'
# classes on the class path, R and the resource apk from aapt, and the obdcore stand-in from gcc.
set -euo pipefail
B=$1
JH=$2
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/native"

if [ ! -d "$B/cordova/package/framework/src" ]; then
  mkdir -p "$B/cordova"
  (cd "$B/cordova" && npm pack --silent cordova-android@10.1.2 >/dev/null && tar xzf cordova-android-10.1.2.tgz package/framework/src)
fi

unpack() { # aar, classes dir
  local d="$B/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -d "$d/res/values" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  return 0
}
res=() ; pkgs=()
for a in "$B"/aars/*.aar; do
  unpack "$a" "$B/classes"
  d="$B/aar/$(basename "$a" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$B"/test-aars/*.aar; do
  [ -f "$B/aars/$(basename "$a")" ] || unpack "$a" "$B/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$B/generated-sources/r" -F "$B/app-res.apk"

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$B/native/libobdcore.so" stubs/obdcore/*.c
