#!/bin/bash
# generate-sources step of the Maven build (see pom.xml). Args: <basedir> <build dir> <framework-res.apk> [leave-out list]
#   [congress]  (dedicated build, -Pdedicated: the stand-in's congress to bundle)
#  1. unpack the AARs (copied to <build dir>/aar-files by maven-dependency-plugin) into <build dir>/aars,
#     their classes (minus their R classes) into <build dir>/classes
#  2. fix the AAR resources up for aapt v1 (build/aapt-fixups.py)
#  3. aapt v1: R.java for pl.bramevex.myconf and every library package with resources (not androidx.recyclerview,
#     whose R is a first-commit source with fixed ids) into <build dir>/generated-sources/r,
#     and the resource apk <build dir>/resources.ap_ that Robolectric loads
#     (dedicated build: <build dir>/dedicated/resources.ap_, with the assets ca/metadata.json and ca/<congress>.zip
#     that the stand-in exports from its data into <build dir>/dedicated/assets)
#  4. copy src/main/java and stubs/photoview/src, minus the leave-out list, into <build dir>/app-src/{main,photoview}
set -euo pipefail
B=$1; T=$2; FW=$3; LEAVE=${4:-}; CONGRESS=$(echo ${5:-})
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
bash "$B/build/unpack-aars.sh" "$T/aar-files" "$T/aars" "$T/classes"
if [ ! -s "$T/framework-attrs.txt" ]; then
  aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
    | sed 's#.*/##' | sort -u > "$T/framework-attrs.txt"
fi
if [ ! -f "$T/aars/.fixed" ]; then
  python3 "$B/build/aapt-fixups.py" "$T/framework-attrs.txt" "$T"/aars/*/res
  touch "$T/aars/.fixed"
fi
RES=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    [ "$p" = androidx.recyclerview ] || PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
APK="$T/resources.ap_"
if [ -n "$CONGRESS" ]; then
  D="$T/dedicated"; CP="$(cat "$T/jars-classpath.txt")"
  rm -rf "$D"; mkdir -p "$D/standin"
  javac -nowarn -d "$D/standin" -cp "$CP" "$B"/stubs/server/src/standin/*.java
  java -Djava.awt.headless=true -Dstandin.dir="$B/stubs/server" -cp "$D/standin:$CP" standin.StandIn --export "$CONGRESS" "$D/assets/ca"
  ASSETS+=(-A "$D/assets"); APK="$D/resources.ap_"
fi
GEN="$T/generated-sources/r"; TMP="$T/r-new"
rm -rf "$TMP"; mkdir -p "$TMP" "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$TMP" --extra-packages "$EXTRA" -F "$APK"
rm -f "$TMP/androidx/recyclerview/R.java"
# keep unchanged R.java files untouched so that the compiler's stale check holds
python3 "$B/build/sync-tree.py" "$TMP" "$GEN"
rm -rf "$TMP"
printf '%s\n' $LEAVE > "$T/leave-out.txt"
python3 "$B/build/sync-tree.py" "$B/src/main/java" "$T/app-src/main" "$T/leave-out.txt"
python3 "$B/build/sync-tree.py" "$B/stubs/photoview/src" "$T/app-src/photoview"
echo "prepare: R for $(echo "$EXTRA" | tr ':' '\n' | wc -l) library packages + pl.bramevex.myconf; left out $(grep -c . "$T/leave-out.txt" || true) source files"
[ -z "$CONGRESS" ] || echo "prepare: dedicated build of $CONGRESS: $(unzip -Z1 "$APK" 'assets/ca/*' | tr '\n' ' ')"
