#!/bin/bash
# Makes R.java (the app's package and every AAR's package) and target/resources.ap_ (resources and
# assets, read by Robolectric) with Debian's aapt.
# Usage: aapt.sh <basedir> <build dir>
set -euo pipefail
BASEDIR=$1
TARGET=$2
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }
JAR=${JAR:-jar}
# explode every copied .aar into target/aars/<its repository path>/
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN"
while IFS= read -r f; do
  rel=$(dirname "${f#$TARGET/aar-files/}")
  mkdir -p "$AARS/$rel"
  (cd "$AARS/$rel" && "$JAR" xf "$f")
done < <(find "$TARGET/aar-files" -name '*.aar' | sort)
# aapt 1 (Android 10) doesn't know two newer forms in library resources:
#  <id name="x"/> becomes <item type="id" name="x"/>; <attr name="android:lStar"/> (API 31) is dropped
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
res_args=()
pkgs=()
while IFS= read -r m; do
  d=$(dirname "$m")
  pkg=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done < <(find "$AARS" -name AndroidManifest.xml | sort)
extra=$(IFS=:; echo "${pkgs[*]}")
# the default ignore pattern would drop the __app folder (it drops folders starting with _)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --ignore-assets '!.svn:!.git:.*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~' \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -A "$BASEDIR/src/main/assets" \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
