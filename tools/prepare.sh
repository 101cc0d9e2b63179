#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs, generates R with
# Debian's aapt and compiles the native stand-ins in stubs/jni into target/native.
# Usage: tools/prepare.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
JH="$1"
[ -d "$JH/include" ] || JH="$(dirname "$JH")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f "$FRAMEWORK" ] || need="$need android-framework-res"
for p in libjpeg libavformat libavcodec libswscale libavutil; do
  pkg-config --exists $p 2>/dev/null || need="$need $p-dev"
done
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need pkg-config >/dev/null
fi

# AARs: classes onto the class path, resources and packages to aapt.
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x "META-INF/*" >/dev/null 2>&1
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I $FRAMEWORK ${extra:+--extra-packages $extra} -F $T/resources.ap_

# Native stand-ins: stubs/jni/<name>.c -> target/native/lib<name>.so
mkdir -p $T/native
for c in stubs/jni/*.c; do
  [ -e "$c" ] || continue
  cc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c" \
    -ljpeg -lavformat -lavcodec -lswscale -lavutil -lpthread
done
