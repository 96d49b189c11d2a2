#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has copied every AAR to target/aars/<artifactId>-<version>.aar.
#  1. unpacks each AAR to target/aars/<artifactId>-<version>/ and its classes.jar (and libs/*.jar)
#     into target/classes, where kotlinc, javac and surefire see them;
#  2. runs aapt (v1) over src/main/res + the AARs' res: R.java for the app package and the extra
#     packages given as $3 -> target/generated-sources/r, R.txt, and the binary resources
#     target/resources.ap_ that Robolectric loads; then an R.java for each library package;
#  3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
# Usage: android-res.sh <basedir> <build dir> <extra R packages, colon separated>
set -euo pipefail
B=$1 T=$2 EXTRA=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk
need=()   # a fresh machine (CI) lacks these Debian packages: install them (needs root, as CI is)
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FW" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
if [ ${#need[@]} -gt 0 ]; then
  echo "android-res.sh: apt-get install ${need[*]}" >&2
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"; } \
    > "$T/apt.log" 2>&1 || { cat "$T/apt.log" >&2; exit 1; }
fi
res=(-S "$B/src/main/res") libs=()
for a in "$T"/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    # aapt v1 knows no <id name=".."/> (newer AARs write it), rejects a format on an android: attr
    # and a forward @id/x reference to an id declared later in a layout
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr )format="[^"]*" (name="android:)#\1\2#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  # a library whose R.txt is not empty references its own R class: generated below, after aapt
  [ -s "$d/R.txt" ] && libs+=("$d")
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  -J "$T/generated-sources/r" ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$T" -F "$T/resources.ap_"
# Each library's R holds only the symbols of its own R.txt, with the app's final ids (as the
# Android Gradle plugin does); a full copy of the app's R per library would be ~15x more source.
for d in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out="$T/generated-sources/r/${pkg//.//}"; mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3; if (k in val && !(k in seen)) { seen[k] = 1
        body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" } }
    END { print "package " pkg ";\n\npublic final class R {"
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}" }' "$T/R.txt" "$d/R.txt" > "$out/R.java"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
PROPS
