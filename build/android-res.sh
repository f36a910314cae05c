#!/bin/sh
# Android build step for Maven (called by maven-antrun-plugin in generate-sources).
# Needs only POSIX sh, unzip and Debian's aapt (v1, platform 10 = API 29).
#
#  1. unpacks every AAR listed (in Maven's resolution order) in $LIST into
#     $AARS/<artifactId>-<version>/ and their classes.jar (+ libs/*.jar) into
#     $CLASSES (target/classes or target/test-classes), so that kotlinc, javac
#     and surefire see them: Maven itself never puts an AAR on a class path.
#  2. (main only) links app res + every AAR's res with aapt:
#       -> $TARGET/resources.ap_          binary resources for Robolectric
#       -> $TARGET/generated-sources/r/   R.java: all symbols for the app package
#                                         and the extra source packages; for each
#                                         AAR package only the symbols of its R.txt
#       -> $TARGET/R.txt                  all symbols with their ids
#     The AARs' res get the aapt-v1 fixes of fix_values (once, when unpacked);
#     the app's res only gets its ids declared (target/app-ids overlay).
#
# usage: android-res.sh classes LIST AARS CLASSES [SKIP_LIST]
#        android-res.sh link    LIST AARS TARGET MANIFEST RES EXTRA_PKGS FRAMEWORK_APK
set -eu
MODE=$1; LIST=$2; AARS=$3

# aapt v1 can't read some things that AGP's aapt2 writes/accepts in AAR res:
#  - <id name="x"/>                        -> <item type="id" name="x"/>
#  - <attr name="android:x" format="..."/> -> no format (a redefinition for aapt v1)
#  - <dimen name="x">30%</dimen>           -> <item type="dimen" format="fraction">
#  - @id/x used before (or without) its @+id/x: aapt v1 fails; declare every id
#    the AAR names in res/values/aapt1-ids.xml
#  - res/*-v30 and above: removed (see below)
declare_ids() {  # $1 = res dir to scan, $2 = values file to write
  ids=$(grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$1" | sed 's#.*id/##' | sort -u)
  if [ -n "$ids" ]; then
    mkdir -p "$(dirname "$2")"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
      echo '</resources>'; } > "$2"
  fi
}

fix_values() {
  # res folders for API 30+ (values-v31...) may name framework resources that API 29's
  # framework-res lacks (@android:color/system_neutral1_1000...): drop them; the default
  # resources serve instead, also under Robolectric's SDK 35
  for d in "$1"/res/*-v[0-9]*; do
    [ -d "$d" ] || continue
    api=$(basename "$d" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
    if [ -n "$api" ] && [ "$api" -gt 29 ]; then rm -rf "$d"; fi
  done
  if [ -d "$1/res" ]; then declare_ids "$1/res" "$1/res/values/aapt1-ids.xml"; fi
  for f in "$1"/res/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p*\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr\([^>]*\) format="[^"]*"\([^>]*name="android:\)#<attr\1\2#g' \
      -e 's#<attr\([^>]*name="android:[^"]*"[^>]*\) format="[^"]*"#<attr\1#g' \
      "$f"
  done
}

unpack() {  # $1 = classes dir, $2 = optional list of AARs to skip (already on the main class path)
  mkdir -p "$AARS" "$1"
  for aar in $(tr ':' ' ' < "$LIST"); do
    if [ -n "${2:-}" ] && tr ':' '\n' < "$2" | grep -qxF "$aar"; then continue; fi
    dir=$AARS/$(basename "$aar" .aar)
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      fix_values "$dir"
      touch "$dir/.unpacked"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$1"; fi
    done
  done
}

case $MODE in
classes)
  unpack "$4" "${5:-}"
  ;;
link)
  TARGET=$4; MANIFEST=$5; RES=$6; EXTRA=$7; FRAMEWORK=$8
  command -v aapt >/dev/null 2>&1 || {
    echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$FRAMEWORK" ] || {
    echo "missing $FRAMEWORK: apt-get install -y android-framework-res" >&2; exit 1; }
  GEN=$TARGET/generated-sources/r
  rm -rf "$GEN"; mkdir -p "$GEN"
  # the app's own ids too (so that a layout may say @id/x before @+id/x), as an overlay
  rm -rf "$TARGET/app-ids"
  declare_ids "$RES" "$TARGET/app-ids/values/aapt1-ids.xml"
  set -- -S "$RES"
  if [ -d "$TARGET/app-ids" ]; then set -- "$@" -S "$TARGET/app-ids"; fi
  ASSETS=$(dirname "$MANIFEST")/assets
  if [ -d "$ASSETS" ]; then set -- "$@" -A "$ASSETS"; fi
  LIBS=""
  # Maven's resolution order (direct deps first): an earlier -S wins when two
  # define the same resource, like AGP's merge order.
  for aar in $(tr ':' ' ' < "$LIST"); do
    dir=$AARS/$(basename "$aar" .aar)
    [ -f "$dir/AndroidManifest.xml" ] || { echo "not unpacked: $dir" >&2; exit 1; }
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      set -- "$@" -S "$dir/res"
    fi
    if [ -d "$dir/assets" ]; then set -- "$@" -A "$dir/assets"; fi
    if [ -s "$dir/R.txt" ]; then LIBS="$LIBS $dir"; fi
  done
  # full R.java (all merged symbols) for the app package and the extra source packages
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" -I "$FRAMEWORK" "$@" \
    ${EXTRA:+--extra-packages "$EXTRA"} \
    -J "$GEN" --output-text-symbols "$TARGET" -F "$TARGET/resources.ap_"
  # an AAR whose R.txt lists symbols reads them from an R class of its own package:
  # write it with just those symbols (of all AARs of that package), valued from the
  # app's table, as AGP does
  for dir in $LIBS; do
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then echo "$pkg $dir/R.txt"; else echo "no package in $dir/AndroidManifest.xml" >&2; fi
  done > "$TARGET/aar-packages.txt"
  for pkg in $(cut -d' ' -f1 "$TARGET/aar-packages.txt" | sort -u); do
    out=$GEN/$(echo "$pkg" | tr . /)/R.java
    [ -f "$out" ] && continue     # the app or an extra package: it has the full R already
    mkdir -p "$(dirname "$out")"
    awk -v p="$pkg" '$1 == p { print $2 }' "$TARGET/aar-packages.txt" | xargs cat \
    | awk 'NR == FNR { v[$2 " " $3] = $0; next }
           ($2 " " $3) in v && !seen[$2 " " $3]++ { print v[$2 " " $3] }' "$TARGET/R.txt" - \
    | sort -s -k2,2 \
    | awk -v pkg="$pkg" '
        BEGIN { print "package " pkg ";"; print "public final class R {"; print "  private R() {}" }
        $2 != cur { if (cur != "") print "  }"; cur = $2
                    print "  public static final class " cur " {"; print "    private " cur "() {}" }
        $1 == "int[]" { arr = $0; sub(/^[^{]*/, "", arr)
                        print "    public static final int[] " $3 " = " arr ";"; next }
        { print "    public static final int " $3 " = " $4 ";" }
        END { if (cur != "") print "  }"; print "}" }' > "$out"
  done
  echo "aapt: R.java for $(find "$GEN" -name R.java | wc -l) packages; $TARGET/resources.ap_"
  ;;
*) echo "usage: $0 classes|link ..." >&2; exit 2 ;;
esac
