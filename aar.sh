#!/bin/bash
# Explodes the AARs that maven-dependency-plugin copied to <build dir>/aars: their classes.jar goes into
# <build dir>/classes, their res/ into Debian's aapt with the app's res, which writes R for each package and
# the binary resource package <build dir>/solo.ap_ that Robolectric reads; the R classes are compiled.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else mkdir -p "$2" && (cd "$2" && jar xf "$OLDPWD/$1"); fi; }
S=(); P=(com.raltatix.auth.android)
mkdir -p "$T/classes"
for a in "$T"/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; x "$a" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$T/classes"
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$T/classes"; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I "$FW" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/solo.ap_"
javac -nowarn --release 8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java) 2>&1 \
  | grep -v '^warning: \[options\]\|^1 warning\|^Note:' || true
