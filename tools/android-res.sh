#!/bin/bash
# Run by exec-maven-plugin in generate-sources (see pom.xml); can also be run by hand:
#   tools/android-res.sh <basedir> <target dir> <app package>
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#    (classes.jar + libs/*.jar -> target/classes or target/test-classes; res/, R.txt, manifest -> target/aars/<name>/)
# 2. makes the libraries' res/ digestible by Debian's aapt 1 against API-29 framework-res (tools/aar-res-fix.py)
# 3. merges the libraries' manifest components into target/AndroidManifest.xml (tools/merge-manifest.py)
# 4. aapt 1: app R.java (non-final ids, public.xml honoured), R.txt, target/resources.ap_ (binary manifest +
#    resources.arsc + compiled res); tools/lib-r.py: a small non-final R.java per library package
# 5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
HERE=$(cd "$(dirname "$0")" && pwd)

unpack() { # $1 = dir of .aar files, $2 = classes output dir
  local aar n d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$TARGET/aars/$n
    if [ -f "$d/.unpacked" ] && [ "$d/.unpacked" -nt "$aar" ] && [ -f "$2/.aar-classes" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d" "$2"
    unzip -qq -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
    done
    rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
    touch "$d/.unpacked"
  done
  touch "$2/.aar-classes"
}
mkdir -p "$TARGET/aars"
unpack "$TARGET/aar-files/main" "$TARGET/classes"
unpack "$TARGET/aar-files/test" "$TARGET/test-classes"

# --- resources (skipped when nothing changed since the last resources.ap_) ----------------
CFG=$TARGET/test-classes/com/android/tools
if [ -f "$TARGET/resources.ap_" ] && [ -f "$CFG/test_config.properties" ] && [ -z "$(find "$BASE/src/main/res" \
     "$BASE/src/main/AndroidManifest.xml" "$TARGET/aar-files" "$HERE" $( [ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets") \
     -newer "$TARGET/resources.ap_" -print -quit)" ]; then
  echo "android-res.sh: resources up to date"; exit 0
fi
RES_DIRS=(); LIBR=(); LIBMF=()
for d in "$TARGET"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$d" in */androidx.test.*) continue;; esac
  LIBMF+=("$d/AndroidManifest.xml")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_DIRS+=("$d/res")
  if [ -s "$d/R.txt" ] && [ "$p" != "$PKG" ]; then LIBR+=("$p=$d/R.txt"); fi
done
python3 "$HERE/aar-res-fix.py" "$FW" "${RES_DIRS[@]}"
MANIFEST=$TARGET/AndroidManifest.xml
python3 "$HERE/merge-manifest.py" "$BASE/src/main/AndroidManifest.xml" "$MANIFEST" "${LIBMF[@]}"

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
ARGS=(package -f -m --auto-add-overlay --non-constant-id --no-version-vectors --custom-package "$PKG"
      -M "$MANIFEST" -I "$FW" -J "$GEN" -F "$TARGET/resources.ap_"
      --output-text-symbols "$TARGET" -S "$BASE/src/main/res")
for r in "${RES_DIRS[@]}"; do ARGS+=(-S "$r"); done
[ -d "$BASE/src/main/assets" ] && ARGS+=(-A "$BASE/src/main/assets")
aapt "${ARGS[@]}"
# library R classes (names from each AAR's R.txt, ids from the app's R.txt); aapt's --extra-packages would
# instead copy the whole app R (7,600 ids) into every package: 92 MB of source, +20 s of javac
python3 "$HERE/lib-r.py" "$TARGET/R.txt" "$GEN" "${LIBR[@]}"

mkdir -p "$CFG"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$TARGET/resources.ap_"
  [ -d "$BASE/src/main/assets" ] && echo "android_merged_assets=$BASE/src/main/assets"
  echo "android_custom_package=$PKG"
} > "$CFG/test_config.properties"
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java files, resources.ap_ $(stat -c %s "$TARGET/resources.ap_") bytes"
