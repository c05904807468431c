#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt against the library AARs, with R.java's ids pinned,
# and writes the config Robolectric reads. Run by Maven (exec-maven-plugin, generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
APP=com.telnelor.official
rm -rf "$T/aar" "$T/public-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/public-res/values" "$T/generated-sources/aapt" "$T/classes" \
  "$T/test-classes/com/android/tools"

# Unpack each AAR; its classes go where the main or test class path reads them.
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in "$T/aars/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ $kind = test ]; then continue; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# Lossless rewrites of library XML that aapt1 cannot read as written.
find "$T/aar" -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#"@id/#"@+id/#g' {} +

# Pin every id the committed R.java declares (style names take dots in resources).
awk '
  /static final class [a-z]+ *\{/ { t = $5; next }
  t && match($0, /int [A-Za-z0-9_]+ = 0x[0-9A-Fa-f]+/) {
    split(substr($0, RSTART + 4, RLENGTH - 4), f, / = /)
    n = f[1]; if (t == "style") gsub(/_/, ".", n)
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, f[2]
  }
  BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/com/telnelor/official/R.java > "$T/public-res/values/public.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP" | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$T/public-res" "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/${APP//.//}/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP
EOF
