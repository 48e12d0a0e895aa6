#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK here):
#  1. builds a small "android" attribute package for the attrs of API 30-35 that Debian's API-29
#     framework-res.apk lacks (AndroidX res refers to some of them), with the ids of android-all;
#  2. unpacks the AARs that Maven copied to target/aar-files/{main,test}: their classes go to
#     target/classes (main) or target/test-classes (test), their res is linked with the app's;
#  3. links src/main/res with the AARs' res through aapt into R classes for gov.nyc.zips and each
#     library package, and into target/android/resources.ap_ that Robolectric reads.
# Usage: android-res.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR
set -euo pipefail
base=$1 target=$2 framework=$3 androidall=$4
cd "$base"

# 1. the missing framework attributes
ext=$target/android-ext
if [ ! -f "$ext/android-ext.apk" ]; then
  rm -rf "$ext"; mkdir -p "$ext/res/values"
  aapt dump resources "$framework" | sed -n 's/.*spec resource 0x[0-9a-f]* android:\^\?attr\(-private\)\?\/\([A-Za-z0-9_]*\):.*/\2/p' | sort -u > "$ext/have.txt"
  javap -cp "$androidall" -constants 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);.*/\1 \2/p' | sort -u -k1,1 > "$ext/all.txt"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    while read -r name id; do
      grep -qx "$name" "$ext/have.txt" && continue
      printf '  <attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n' "$name"
      printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
    done < "$ext/all.txt"
    echo '</resources>'
  } > "$ext/res/values/public.xml"
  cat > "$ext/AndroidManifest.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
  aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -I "$framework" -F "$ext/android-ext.apk" 2>&1 \
    | { grep -v 'entry count' || true; }
fi

# 2. the AARs
resdirs=() packages=()
for kind in main test; do
  classes=$target/classes; [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/$kind/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
      done
      rm -rf "$classes/META-INF/MANIFEST.MF" "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      fi
    fi
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 3. link
mkdir -p "$target/android" "$target/generated-sources/r"
cp src/main/AndroidManifest.xml "$target/android/AndroidManifest.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/android/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -I "$ext/android-ext.apk" -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$target/android/resources.ap_" 2>&1 \
  | { grep -v -e 'entry count' -e 'ResourceType' || true; }
test -f "$target/android/resources.ap_"
