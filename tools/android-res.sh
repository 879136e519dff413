#!/usr/bin/env bash
# android-res.sh BASEDIR BUILDDIR [EXTRA_PACKAGES]
#
# Runs in generate-sources, after maven-dependency-plugin has
#   - copied every AAR (transitive too) to BUILDDIR/aar-files/{main,test}/<groupId>.<artifactId>.aar
#   - written BUILDDIR/aar-order.txt (dependency:list, Maven's resolution order: a library before its dependencies)
# It then
#   1. explodes each AAR to BUILDDIR/aars/<name>/ (test AARs: BUILDDIR/aars-test/<name>/)
#   2. copies the contents of classes.jar and libs/*.jar of main AARs into BUILDDIR/classes,
#      of test-only AARs (androidx.test:monitor, ...) into BUILDDIR/test-classes
#   3. runs aapt (AAPT1) over src/main/res + every AAR's res/ (app first = highest priority, then
#      AARs in Maven's order; raw .wav stays uncompressed for openRawResourceFd) -> BUILDDIR/resources.ap_ and R.java under BUILDDIR/generated-sources/r
#      for the manifest package, every AAR's manifest package and EXTRA_PACKAGES (colon separated)
set -euo pipefail
BASE=$1; OUT=$2; EXTRA=${3:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/r
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # zip destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
explode_classes() { # aardir destdir
  [ -f "$1/classes.jar" ] && unpack "$1/classes.jar" "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$2"; done
  rm -rf "$2/META-INF"
}

# 1+2: only when an AAR file changed since the last run (or after mvn clean)
STAMP=$OUT/aars/.stamp
if [ ! -f "$STAMP" ] || [ -n "$(find "$OUT/aar-files" -name '*.aar' -newer "$STAMP" -print -quit)" ]; then
  for kind in main test; do
    dst=$OUT/aars; cls=$OUT/classes
    [ $kind = test ] && { dst=$OUT/aars-test; cls=$OUT/test-classes; }
    rm -rf "$dst"; mkdir -p "$dst" "$cls"
    for f in "$OUT"/aar-files/$kind/*.aar; do
      [ -f "$f" ] || continue
      [ $kind = test ] && [ -f "$OUT/aar-files/main/$(basename "$f")" ] && continue
      d=$dst/$(basename "$f" .aar)
      unpack "$f" "$d"
      explode_classes "$d" "$cls"
    done
  done
  touch "$STAMP"
fi

# 3: resource order = Maven's resolution order (lines like "   group:artifact:aar:version:scope")
order=()
if [ -f "$OUT/aar-order.txt" ]; then
  while read -r line; do
    IFS=: read -r g a t _ <<<"$line"
    [ "${t:-}" = aar ] && order+=("$g.$a")
  done < <(sed 's/^ *//' "$OUT/aar-order.txt")
fi
for d in "$OUT"/aars/*/; do   # anything not in the order file goes last
  n=$(basename "$d"); [[ " ${order[*]} " == *" $n "* ]] || order+=("$n")
done

resargs=(-S "$BASE/src/main/res")
pkgs=()
for n in "${order[@]}"; do
  d=$OUT/aars/$n
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
done
if [ -n "$EXTRA" ]; then IFS=: read -r -a extra <<<"$EXTRA"; pkgs+=("${extra[@]}"); fi
extra_pkgs=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt: ${#resargs[@]} -S args (app + $(( ${#resargs[@]} / 2 - 1 )) AARs), extra packages: $extra_pkgs"
"$AAPT" package -f -m --auto-add-overlay -0 wav \
  -M "$MANIFEST" "${resargs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra_pkgs" \
  -F "$OUT/resources.ap_"
