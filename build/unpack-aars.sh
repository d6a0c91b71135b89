#!/bin/bash
# Unpack every .aar under <aar-files-dir> into <out-dir>/<aar-name>/ ; with a 3rd arg, also merge each
# AAR's classes.jar and libs/*.jar into <classes-dir>, leaving out the AARs' own R classes (aapt makes them).
# Skipped when <out-dir>/.stamp is newer than every .aar.
set -euo pipefail
SRC=$1; OUT=$2; CLASSES=${3:-}
if [ -f "$OUT/.stamp" ] && [ -z "$(find "$SRC" -name '*.aar' -newer "$OUT/.stamp")" ] \
   && { [ -z "$CLASSES" ] || [ -f "$CLASSES/.aar-stamp" ]; }; then
  echo "AARs already unpacked in $OUT"; exit 0
fi
rm -rf "$OUT"; mkdir -p "$OUT"
[ -n "$CLASSES" ] && mkdir -p "$CLASSES"
find "$SRC" -name '*.aar' | sort | while read -r f; do
  n=$(basename "$f" .aar)
  mkdir -p "$OUT/$n"
  unzip -q -o "$f" -d "$OUT/$n"
  if [ -n "$CLASSES" ]; then
    for j in "$OUT/$n/classes.jar" "$OUT/$n"/libs/*.jar; do
      [ -f "$j" ] || continue
      # exit code 11 = an exclude pattern matched nothing: fine
      unzip -qq -o "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'R.class' '*/R.class' '*/R$*.class' 2>/dev/null || [ $? -eq 11 ]
    done
  fi
done
touch "$OUT/.stamp"
[ -n "$CLASSES" ] && touch "$CLASSES/.aar-stamp"
echo "unpacked $(ls "$OUT" | wc -l) AARs into $OUT"
