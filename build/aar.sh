#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources:  bash build/aar.sh BASEDIR TARGETDIR [FRAMEWORK_JAR_OR_APK]
#  1. explode the AARs that maven-dependency-plugin copied to target/aar/{main,test}/ and unzip
#     their classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test);
#  2. run Debian's aapt over the app's res/ plus every main AAR's res/: it writes the resources
#     apk Robolectric loads (target/app-resources.ap_) and R.java for each library package;
#  3. keep the app's committed R.java: aapt's R for the app package goes to target/aapt-app-R/
#     and is only compared with the committed one (ids pinned by res/values/public.xml).
# aapt's -I is Debian's framework-res.apk (API 29): aapt cannot read android-all 15's resources.
set -euo pipefail
base=$1
target=$2
fw=/usr/share/android-framework-res/framework-res.apk
ex=$target/aar/exploded
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

# ---- 1. AAR classes ---------------------------------------------------------------------------
for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  mkdir -p "$dest"
  for aar in "$target"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$ex/$scope/$(basename "$aar" .aar)
    stamp=$d/.unpacked
    if [ -f "$stamp" ] && [ "$stamp" -nt "$aar" ] && [ -f "$dest/.aar-classes-$(basename "$d")" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$dest"
    done
    touch "$stamp" "$dest/.aar-classes-$(basename "$d")"
  done
done

# ---- 2. aapt ----------------------------------------------------------------------------------
gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$ex"/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs carry aapt2-style values; Debian's aapt (v1) needs <item type="id"> for <id>, and its
    # API 29 framework lacks android:lStar (API 31), which only colour state lists read
    if [ ! -d "$d/res-aapt1" ]; then
      cp -r "$d/res" "$d/res-aapt1"
      find "$d/res-aapt1" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
      find "$d/res-aapt1" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    fi
    res_args+=(-S "$d/res-aapt1")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" \
  --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$extra" \
  -J "$gen" --output-text-symbols "$target" \
  -F "$target/app-resources.ap_"

# ---- 3. the app's own R.java stays the committed one ----------------------------------------
app_dir=$(echo "$app_pkg" | tr . /)
mkdir -p "$target/aapt-app-R"
mv "$gen/$app_dir/R.java" "$target/aapt-app-R/R.java"
committed=$base/src/main/java/$app_dir/R.java
if [ -f "$committed" ]; then
  # aapt writes "static final int x=0x7f..."; the committed R.java "static int x=2131..."
  fields() { awk '/class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
                  /static (final )?int [A-Za-z0-9_]+ *= *[0-9]/ { gsub(/[;=]/, " "); v = $NF
                    if (v !~ /^0x/) v = sprintf("0x%08x", v); print c "." $(NF-1) "=" tolower(v) }' "$1" | sort; }
  missing=$(comm -23 <(fields "$committed") <(fields "$target/aapt-app-R/R.java"))
  if [ -n "$missing" ]; then
    echo "ERROR: aapt did not give these committed R ids (fix res/values/public.xml):" >&2
    echo "$missing" >&2
    echo "aapt gave:" >&2; fields "$target/aapt-app-R/R.java" | grep -F -f <(echo "$missing" | cut -d= -f1) >&2 || true
    exit 1
  fi
  echo "aar.sh: committed R ids match aapt's ($(fields "$committed" | wc -l) fields)"
fi
